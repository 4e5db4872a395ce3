#!/usr/bin/env python3
"""Writes GloftPOPZ's resource files into src/main/resources, in the layout that
Battle (openResource / readHeader / loadChunkStart / decompressLzma) and
AnimationSet.loadSheet read. Art is blank placeholder blocks, text is short
placeholder labels.

Files written:
  /logo.png, /u.png   plain PNG placeholders (splash, notice screen)
  /1   chunk 0 menu font sheet, 1 title background (single-PNG sheet), 2 overlay
  /2   sheets 0-41 (2 = HUD/UI, transparent; the rest plain blocks)
  /3 .. /9   one stage each (currentStage 0..6)
  /10  string tables 0-10
  /11  tile sheets (chunks 0/1 for stages 0-4, 4/5 for stages 5-6), 3 palettes
  /12  chunk 0: 256 x int32 LE trig table (cosine, scale 256: sinOf(0) = 256)
  /13  audio chunks 0-11 (0-5 MIDI, 6-11 WAV)

Container: big-endian int32 length, then LZMA-alone data whose header holds the
real output size (bytes 5..12). Decompressed: u16 chunk count, u16 part count
(1), u16 first chunk of part 0, (count + 1) x u32 absolute offsets, then each
chunk as one ignored byte followed by its data.

Run from the project root: python3 tools/gloft_data.py
"""
import lzma
import math
import os
import struct
import zlib

ROOT = os.path.join(os.path.dirname(os.path.abspath(__file__)), "..")
OUT = os.path.join(ROOT, "src", "main", "resources")


# ---------------------------------------------------------------- container

def lzma_alone(data):
    filt = [{"id": lzma.FILTER_LZMA1, "preset": 9, "lc": 3, "lp": 0, "pb": 2,
             "dict_size": 1 << 16}]
    comp = bytearray(lzma.compress(data, format=lzma.FORMAT_ALONE, filters=filt))
    # Battle reads the output size from bytes 5..8; python writes "unknown" (-1).
    comp[5:13] = struct.pack("<Q", len(data))
    return bytes(comp)


def container(chunks):
    """chunks: list of bytes (data) or None (null chunk: equal offsets)."""
    n = len(chunks)
    head = struct.pack("<HHH", n, 1, 0)
    pos = len(head) + 4 * (n + 1)
    offsets, body = [], bytearray()
    for c in chunks:
        offsets.append(pos + len(body))
        if c is not None:
            body += b"\0" + c
    offsets.append(pos + len(body))
    raw = head + b"".join(struct.pack("<I", o) for o in offsets) + bytes(body)
    comp = lzma_alone(raw)
    return struct.pack(">i", len(comp)) + comp


def write(name, data):
    with open(os.path.join(OUT, name), "wb") as f:
        f.write(data)
    return len(data)


# ---------------------------------------------------------------- PNG

def png_chunk(tag, data):
    return struct.pack(">I", len(data)) + tag + data + struct.pack(">I", zlib.crc32(tag + data) & 0xFFFFFFFF)


def png_indexed(w, h, palette, alpha=None, index=0):
    """1-bit indexed PNG filled with one palette index. IHDR, PLTE, [tRNS], IDAT, IEND."""
    row = bytes([0]) + (bytes([0xFF if index else 0]) * ((w + 7) // 8))
    raw = row * h
    out = b"\x89PNG\r\n\x1a\n"
    out += png_chunk(b"IHDR", struct.pack(">IIBBBBB", w, h, 1, 3, 0, 0, 0))
    out += png_chunk(b"PLTE", b"".join(bytes(c) for c in palette))
    if alpha is not None:
        out += png_chunk(b"tRNS", bytes(alpha))
    out += png_chunk(b"IDAT", zlib.compress(raw, 9))
    out += png_chunk(b"IEND", b"")
    return out


# ---------------------------------------------------------------- sheets

F_CELLS, F_CELLXY, F_PARTS, F_ANIMS, F_PAL, F_PNG = 1, 2, 0x100, 0x10000, 0x1000000, 0x20000000
ENC_RUNS = 10225   # byte > 127: (byte - 128) copies of palette[next byte]; else one index
ENC_BITS = 512     # 8 one-bit indices per byte, MSB first
PAL_MARK = 21781


def rgb555(r, g, b, opaque=True):
    return (0x8000 if opaque else 0) | (r >> 3) << 10 | (g >> 3) << 5 | (b >> 3)


def runs(index, count):
    out = bytearray()
    while count > 0:
        n = min(count, 127)
        out += bytes([128 + n, index])
        count -= n
    return bytes(out)


def sheet(cells=(), parts=(), rects=(), groups=(), entries=(), anims=(),
          palettes=None, encoding=ENC_RUNS, pixels=()):
    """cells: (w, h); parts: (cell, x, y, attr); rects: (offX, offY, w, h);
    groups: (size, first part, rect count); entries: (group, duration, dx, dy, attr);
    anims: (frames, first entry); palettes: list of lists of 16-bit colours;
    pixels: encoded bytes per cell."""
    flags = F_CELLS | F_PARTS | F_ANIMS | (F_PAL if palettes else 0)
    b = bytearray(b"\0\0") + struct.pack("<I", flags)
    b += struct.pack("<H", len(cells))
    for w, h in cells:
        b += bytes([0, w & 0xFF, h & 0xFF])
    b += struct.pack("<H", len(parts))
    for c, x, y, a in parts:
        b += struct.pack("<BbbB", c & 0xFF, x, y, a | ((c >> 2) & 0xC0))
    b += struct.pack("<H", len(rects))
    for x, y, w, h in rects:
        b += struct.pack("<bbBB", x, y, w, h)
    b += struct.pack("<H", len(groups))
    for size, first, nrect in groups:
        b += struct.pack("<BBHB", size, 0, first, nrect)
    b += struct.pack("<H", len(entries))
    for g, d, dx, dy, a in entries:
        b += struct.pack("<BBbbB", g & 0xFF, d, dx, dy, a | ((g >> 2) & 0xC0))
    b += struct.pack("<H", len(anims))
    for frames, first in anims:
        b += struct.pack("<BBH", frames, 0, first)
    if palettes:
        size = len(palettes[0])
        b += struct.pack("<HBB", PAL_MARK, len(palettes), size & 0xFF)
        for p in palettes:
            b += b"".join(struct.pack("<H", c) for c in p)
        b += struct.pack("<H", encoding)
        for px in pixels:
            b += struct.pack("<H", len(px)) + px
    return bytes(b)


def png_sheet(png, palsize, groups_pal):
    """Single-image form (flag 0x20000000): the PNG, then per group the PLTE data+CRC and the
    tRNS data+CRC that buildImages copies to offsets 41 and 41 + palLen + 8 of the PNG."""
    b = bytearray(b"\0\0") + struct.pack("<I", F_PNG)
    b += struct.pack("<H", len(png)) + png
    b += bytes([len(groups_pal), palsize & 0xFF])
    for g in groups_pal:
        b += g
    return bytes(b)


def plte_trns(png, palsize):
    """PLTE data+CRC and tRNS data+CRC, checked to sit where buildImages writes them."""
    pal_len, off_len = palsize * 3 + 4, palsize + 4
    assert png[37:41] == b"PLTE" and png[41 + pal_len + 4:41 + pal_len + 8] == b"tRNS"
    return png[41:41 + pal_len] + png[41 + pal_len + 8:41 + pal_len + 8 + off_len]


ENEMY_SHEETS = (16, 23, 33, 40)   # STATE_MAP of types 18, 26, 38 and 50
ANIM_COUNT = 140   # actors set states up to 125 (and state + 8); the index is the state
GROUP_COUNT = 32   # sheet 2 draws group 15
FRAMES = 6         # frames per animation, each lasting one tick


def block_sheet(w, h, colour, opaque=True, left=False):
    """Every animation shows one w x h block standing on the actor's position (feet at posY).
    Part 0 of each group's rects is the body box, part 1 the attack box in front of it; left
    sheets face left unflipped (Actor turns enemies with facingLeft = not towards the player)."""
    body = (-(w // 2), -h, w, h)
    attack = (-(w // 2) - 40 if left else w // 2, -(h * 3 // 4), 40, h // 2)   # 40 px in front
    return sheet(
        cells=[(w, h)],
        parts=[(0, -(w // 2), -h, 0)],
        rects=[body, attack] * GROUP_COUNT,
        groups=[(1, 0, 2)] * GROUP_COUNT,
        entries=[(0, 1, 0, 0, 0)] * FRAMES,
        # state 16 (the top of a jump) has one frame: the landing test only runs from state 25 on
        anims=[(1 if a == 16 else FRAMES, 0) for a in range(ANIM_COUNT)],
        palettes=[[rgb555(*colour, opaque=opaque)]],
        pixels=[runs(0, w * h)])


# The menu font is a placeholder: every character but the space draws one plain box.
GW, GH = 8, 12   # glyph cell: a 6x10 box plus a column and a row of spacing
BOX = bytes([0] + [0xFC] * 10 + [0])   # one bit a pixel, rows 1-10 and columns 0-5 set


def font_sheet():
    """Group g is the glyph for AnimationSet.mapChar's result g (code point g + 32 for ASCII).
    Cell 0 is the space advance, cell 1 the box glyph of every other character; cell 1 also
    gives the line height (getGlyphHeight reads cellHeight[1])."""
    cells = [(GW // 2, GH), (GW, GH)]
    pixels = [bytes(GH * GW // 8), BOX]
    parts = [(i, 0, 0, 0) for i in range(len(cells))]
    groups = [(0, 0, 0)] + [(1, 1, 0)] * 255   # group 0, the space: advance only
    white = [rgb555(0, 0, 0, False), rgb555(255, 255, 255)]
    yellow = [rgb555(0, 0, 0, False), rgb555(255, 230, 90)]
    grey = [rgb555(0, 0, 0, False), rgb555(160, 160, 160)]
    return sheet(cells=cells, parts=parts, groups=groups,
                 entries=[(1, 1, 0, 0, 0)], anims=[(1, 0)],
                 palettes=[white, yellow, grey], encoding=ENC_BITS, pixels=pixels)


def tile_sheet(ground, sky):
    """Cell 0 solid ground, cell 1 sky; three palettes (sprFrameTable uses 0, 1 and 2)."""
    pals = []
    for k in range(3):
        f = 1.0 - 0.2 * k
        pals.append([rgb555(*[int(c * f) for c in sky]), rgb555(*[int(c * f) for c in ground])])
    return sheet(cells=[(24, 24), (24, 24)], parts=[(0, 0, 0, 0), (1, 0, 0, 0)],
                 groups=[(1, 0, 0), (1, 1, 0)], entries=[(0, 1, 0, 0, 0)], anims=[(1, 0)],
                 palettes=pals, pixels=[runs(1, 576), runs(0, 576)])


# ---------------------------------------------------------------- strings

def string_table(items):
    b = struct.pack("<I", len(items))
    bodies = [s.encode("utf-8") for s in items]   # ASCII only, so modified UTF-8 is the same
    b += b"".join(struct.pack("<H", len(x)) for x in bodies)
    return b + b"".join(bodies)


def tables():
    t0 = ["Menu %d" % i for i in range(90)]
    for i in list(range(42, 56)) + list(range(60, 66)):
        t0[i] = "Help %d" % i
    t1 = ["About^Version X.X.X", "Text 1"]
    t2 = ["Stage %d" % (i + 1) for i in range(7)] + ["Briefing %d" % (i + 1) for i in range(7)]
    t3 = ["Banner %d" % i for i in range(4)]
    out = [t0, t1, t2, t3]
    for s in range(7):
        # Dialog lines: a digit code (1 box at the bottom, 2 or 3 at the top), then the text.
        out.append(["1Line 0 of stage %d" % (s + 1), "2Line 1 of stage %d" % (s + 1),
                    "1Line 2 of stage %d" % (s + 1), "3Line 3 of stage %d" % (s + 1)])
    return [string_table(t) for t in out]


# ---------------------------------------------------------------- stages

W, H = 40, 14          # tiles of 24 px; rows 12-13 are the floor
FLOOR = 12
SOLID = 20             # ground/wall id (the same id getTile returns outside the map)
FEET = FLOOR * 24 - 1  # posY of an actor standing on the floor


def rec(type_, id_, x, y, value=0, state=0, flags=0, extra=None):
    s = [type_, id_, x, y, value, state, flags] + [0] * 9
    for k, v in (extra or {}).items():
        s[k] = v
    return bytes([len(s)]) + b"".join(struct.pack("<h", v) for v in s)


def exit_zone(col):
    # type 34 in state 4: results (screen 15) once the player overlaps its box (slots 12, 13)
    return rec(34, 90, col * 24, FEET - 95, 0, 4, 16, {12: 48, 13: 96})


def stage(actors, platforms=(), script=b"\0"):
    coll = [0] * (W * H)
    for y in range(H):
        for x in range(W):
            if y >= FLOOR or x == 0 or x == W - 1:
                coll[x + y * W] = SOLID
    for x0, x1, y in platforms:
        for x in range(x0, x1 + 1):
            coll[x + y * W] = SOLID
    layer0 = bytes(0 if c else 0xFF for c in coll)     # ground tiles
    layer1 = bytes([1]) * (W * H)                      # sky behind everything
    size = struct.pack("<HH", W, H)
    flips = bytes((W * H + 3) // 4)
    return container([b"".join(actors), bytes(coll), size, b"", layer0, size, flips,
                      layer1, size, flips, script])


def dialog_script(anim_id, first, last):
    """One animation with one plain track whose key at frame 0 runs op 105 (dialog from the
    stage's table 4 + stage, lines first..last)."""
    b = bytearray([1]) + struct.pack("<HB", anim_id, 1) + b"\0\0"
    b += bytes([0, 0]) + struct.pack("<H", 1)            # track kind 0, key count 1
    b += struct.pack("<HB", 0, 1)                        # key at frame 0, one op
    b += bytes([105]) + struct.pack("<hhh", 2, first, last)
    return bytes(b)


def stages():
    player = rec(0, 1, 48, FEET)
    partner = rec(2, 2, 80, FEET)
    out = []
    # Stage 1: a block to climb (columns 6-9, one tile high), a checkpoint (type 33) at x 250,
    # one enemy, exit at column 22.
    out.append(stage([player, partner, rec(33, 0, 250, FEET - 16), rec(18, 10, 14 * 24, FEET),
                      exit_zone(22)],
                     platforms=[(6, 9, 11)]))
    # Stage 2: a raised platform off the floor path, two enemies, a zone that opens a dialog
    # (type 34 state 18 -> triggerTarget(slot 9 = animation id 1, slot 7 = 1)), exit.
    zone = rec(34, 91, 8 * 24, FEET - 95, 0, 18, 16, {7: 1, 9: 1, 12: 48, 13: 96})
    out.append(stage([player, partner, zone, rec(18, 10, 18 * 24, FEET),
                      rec(18, 11, 27 * 24, FEET), exit_zone(36)],
                     platforms=[(12, 16, 8)], script=dialog_script(1, 0, 1)))
    # Stage 3: an upgrade pickup (type 7) on the way to the exit; touching it opens the
    # upgrade screen (17).
    # A dialog zone at column 4 comes first, the pickup at column 7.
    zone3 = rec(34, 91, 4 * 24, FEET - 95, 0, 18, 16, {7: 1, 9: 1, 12: 48, 13: 96})
    out.append(stage([player, partner, zone3, rec(7, 30, 7 * 24, FEET), exit_zone(10)],
                     script=dialog_script(1, 0, 1)))
    # Stage 4: a climbable type 12 (slot 4 = 1: it holds the player and spawns one child) above
    # the start; on the floor a zone that goes once touched (type 35 state 25), a trigger up out
    # of reach that waits for that zone (type 8, slot 9 = its id) and a launch pad with no link
    # (type 35 state 28, slot 12 = -1). Types 3/35-37 take their box from slots 7-10.
    box = {7: -12, 8: -48, 9: 24, 10: 48}
    out.append(stage([player, partner, rec(12, 43, 48, 200, 1, extra={7: 3}),
                      rec(35, 40, 120, FEET, 0, 25, extra={**box, 12: -1}),
                      rec(8, 41, 200, 60, extra={9: 40}),
                      rec(35, 42, 180, FEET, 0, 28, extra={**box, 12: -1}),
                      exit_zone(30)]))
    # Stages 5-7: minimal, exit near the start.
    for s in range(4, 7):
        out.append(stage([player, partner, exit_zone(8)]))
    return out


# ---------------------------------------------------------------- audio

def midi():
    return (b"MThd" + struct.pack(">IHHH", 6, 0, 1, 96) +
            b"MTrk" + struct.pack(">I", 4) + b"\x00\xff\x2f\x00")


def wav(samples=400):
    data = b"\x80" * samples
    fmt = struct.pack("<HHIIHH", 1, 1, 8000, 8000, 1, 8)
    return (b"RIFF" + struct.pack("<I", 4 + 8 + len(fmt) + 8 + len(data)) + b"WAVE" +
            b"fmt " + struct.pack("<I", len(fmt)) + fmt + b"data" + struct.pack("<I", len(data)) + data)


# ---------------------------------------------------------------- main

def main():
    os.makedirs(OUT, exist_ok=True)
    sizes = {}
    grey = [(200, 200, 200)]
    sizes["logo.png"] = write("logo.png", png_indexed(120, 60, grey))
    sizes["u.png"] = write("u.png", png_indexed(120, 60, grey))

    bg = png_indexed(240, 320, [(20, 30, 70), (0, 0, 0)], alpha=[255, 0])
    title = png_sheet(bg, 2, [plte_trns(bg, 2)])
    overlay = block_sheet(16, 16, (0, 0, 0), opaque=False)
    sizes["1"] = write("1", container([font_sheet(), title, overlay]))

    hud = block_sheet(1, 1, (0, 0, 0), opaque=False)
    sheets = []
    for i in range(42):
        if i == 2:
            sheets.append(hud)
        else:
            c = ((i * 53) % 200 + 40, (i * 97) % 200 + 40, (i * 151) % 200 + 40)
            # 64 px tall: the wall scan (updatePosition) then reads a full-height wall as a span
            # of 4, past the three-tile step-ups; 48 to 71 px keeps steps of 1-3 tiles as spans
            sheets.append(block_sheet(16, 64, c, left=i in ENEMY_SHEETS))
    sizes["2"] = write("2", container(sheets))

    for n, data in enumerate(stages()):
        sizes[str(n + 3)] = write(str(n + 3), data)

    sizes["10"] = write("10", container(tables()))

    t_a = tile_sheet((120, 90, 50), (90, 150, 220))
    t_b = tile_sheet((90, 90, 90), (40, 40, 60))
    sizes["11"] = write("11", container([t_a, t_a, b"", b"", t_b, t_b]))

    trig = b"".join(struct.pack("<i", int(round(256 * math.cos(2 * math.pi * i / 256))))
                    for i in range(256))
    sizes["12"] = write("12", container([trig]))

    sizes["13"] = write("13", container([midi()] * 6 + [wav()] * 6))

    for k in sizes:
        print("%-9s %6d" % ("/" + k, sizes[k]))
    print("total     %6d" % sum(sizes.values()))


if __name__ == "__main__":
    main()
