#!/usr/bin/env python3
"""Writes CMIDlet's data files into src/main/resources in the layouts that Game, Sprite and Stage
read. The art is blank: flat placeholder colours of the sizes the code uses. Two levels.

Run from the project root: python3 tools/cmidlet_data.py
"""
import os
import struct
import zlib

OUT = "src/main/resources"


def s16(v):
    return struct.pack("<H", v & 0xFFFF)


def png(w, h, rgba=None):
    """A blank PNG: opaque black, or one RGBA colour."""
    if rgba is None:
        row, ctype = b"\0" + b"\0\0\0" * w, 2
    else:
        row, ctype = b"\0" + bytes(rgba) * w, 6
    raw = row * h

    def chunk(t, d):
        return struct.pack(">I", len(d)) + t + d + struct.pack(">I", zlib.crc32(t + d) & 0xFFFFFFFF)

    return (b"\x89PNG\r\n\x1a\n" + chunk(b"IHDR", struct.pack(">IIBBBBB", w, h, 8, ctype, 0, 0, 0))
            + chunk(b"IDAT", zlib.compress(raw)) + chunk(b"IEND", b""))


def picture(w, h, colour, pixels=None):
    """Tile-map picture (Game.loadTileMap): width, height, palette count, 4444 colours, indices."""
    palette = colour if isinstance(colour, list) else [colour]
    data = s16(w) + s16(h) + s16(len(palette)) + b"".join(s16(c) for c in palette)
    return data + (pixels if pixels is not None else bytes(w * h))


# --- pixel sets (Game.loadGame: /p, /a, /e) ---------------------------------------------------
PALETTE = [0x0000, 0xF6A4, 0xFC44, 0xF48C, 0xFEEE] + [0x0000] * 27  # entry 5 is forced by the game
PACKED_1 = 0x0421  # three palette-1 indices packed in one value (Sprite.draw)
FIG_W, FIG_H = 14, 34
FIG_VALUES = (FIG_W * FIG_H + 2) // 3


def packed_set():
    vals = PALETTE + [PACKED_1] * FIG_VALUES
    return s16(len(vals)) + s16(0) + b"".join(s16(v) for v in vals)


# /a: n1 explicit values, then n2 - n1 index bytes that copy earlier values.
A_PACKED = 32  # index of the packed value, copied into the figure zone
A_RAW = 33  # index of an opaque 4444 colour, copied into the raw zone
A_N1 = 34
A_FIG_ZONE = A_N1  # packed figure pixels (stageData) start here
A_RAW_ZONE = A_N1 + FIG_VALUES  # raw pixels of the objects drawn as sprite 3 start here
A_OPEN = 6501  # frames above 6500 are an open gate (Rail, Sprite.move)
A_N2 = 6700


def a_set():
    vals = PALETTE + [PACKED_1, 0xFDDB]
    tail = bytes([A_PACKED]) * FIG_VALUES + bytes([A_RAW]) * (A_N2 - A_RAW_ZONE)
    return s16(A_N1) + s16(A_N2) + b"".join(s16(v) for v in vals) + tail


# --- sprite definitions (Sprite.loadAnimations) -----------------------------------------------
def frame(w, h, dur=1, sx=0, sy=0, ax=None, off=0):
    return (off, w, h, dur, sx, sy, w // 2 if ax is None else ax)


def anim(frames, loop=False):
    return (loop, frames)


def block(kind, anims):
    b = bytes([0, kind, len(anims)])
    for loop, frames in anims:
        b += bytes([1 if loop else 0, len(frames)])
        for off, w, h, dur, sx, sy, ax in frames:
            b += s16(off) + struct.pack("<bbbbbb", w, h, dur, sx, sy, ax)
    return b


def fig(n, dur=1, sx=0, sy=0, loop=False, durs=None, off=0):
    return anim([frame(FIG_W, FIG_H, durs[i] if durs else dur, sx, sy, off=off) for i in range(n)], loop)


STILL = fig(1, dur=0)
PLAYER = [
    STILL,                                  # 0 stand
    fig(2, sx=2),                           # 1 start running
    fig(4, sx=3, loop=True, durs=[1, 1, 1, 2]),  # 2 run (decides on frame 3, tick 1)
    fig(2, sx=1),                           # 3 stop
    fig(8, sx=2),                           # 4 standing jump
    fig(2),                                 # 5 turn
    fig(2, sy=-8),                          # 6 reach up a ledge
    STILL,                                  # 7 hang
    fig(2),                                 # 8 land
    fig(4, sx=3, sy=-8),                    # 9 climb up
    fig(4, sx=-3, sy=8),                    # 10 climb down
    fig(1, loop=True),                      # 11 fall
    fig(4),                                 # 12 die (the swordsman's death too)
    fig(2, sx=1),                           # 13 stop running
    fig(3),                                 # 14 draw sword
    fig(3),                                 # 15 sheathe
    fig(1),                                 # 16 en garde
    fig(2, sx=3),                           # 17 advance
    fig(2, sx=-3),                          # 18 retreat
    fig(6),                                 # 19 strike (hits on frame 4)
    fig(4),                                 # 20 parry
    fig(3, sx=-2),                          # 21 struck
    fig(10, sx=3),                          # 22 running jump
    fig(3),                                 # 23 turn while running
    fig(4, sx=3, loop=True, durs=[1, 1, 1, 2]),  # 24 run, other foot
    fig(5),                                 # 25 drink
]
GUARD = [
    fig(2, sx=2),                           # 0 start walking
    fig(4, sx=2, loop=True),                # 1 walk
    fig(2),                                 # 2 stop
    STILL, STILL,                           # 3, 4 unused
    fig(1),                                 # 5 en garde
    fig(2, sx=3),                           # 6 advance
    fig(10),                                # 7 strike (hits on frame 8)
    fig(3, sx=-2),                          # 8 parried
    fig(3),                                 # 9 struck
    fig(2),                                 # 10 falls
    STILL,                                  # 11 replaced by the player's death
    fig(3, sx=-3),                          # 12 recoil
]


def raw(w, h, n=1, dur=0, off=A_RAW_ZONE, loop=False, durs=None):
    return anim([frame(w, h, durs[i] if durs else dur, off=off) for i in range(n)], loop)


FIGURE = [anim([frame(FIG_W, FIG_H, 0, off=A_FIG_ZONE)])]
TRAP = [raw(16, 24, 2, loop=True, durs=[8, 8])]            # Coin: deadly on frame 0
SPIKES = [raw(16, 8), raw(16, 8, 3, 1), raw(16, 8, 3, 1)]  # GuardEnemy: down, rise, retract
GATE = [raw(6, 24), raw(6, 24, 3, 2), raw(6, 24, off=A_OPEN), raw(6, 24, 3, 2)]  # Rail
PLATE = [raw(12, 3)]                                       # Switch
FLASKS = [raw(6, 8), raw(6, 8), raw(6, 8), raw(8, 16)]     # Lift: modes 0-2 potions, 3 checkpoint
HEARTS = [raw(8, 7, 2)]                                    # menuSprite: frame 0 enemy, 1 player

TILE_FLAGS = bytearray([0xFF] * 336)  # 28x12 cells of 8x8: -1 free, 3 wall, 14/15 ledge edges


def set_tile(t, cells):
    for (cx, cy), v in cells.items():
        TILE_FLAGS[(2 * (t % 14) + cx) + 28 * (3 * (t // 14) + cy)] = v & 0xFF


EMPTY, SOLID, LEDGE_R, LEDGE_L = 0, 1, 2, 3
set_tile(SOLID, {(x, y): 3 for x in range(2) for y in range(3)})
set_tile(LEDGE_R, {(0, 2): 15})  # a free cell above a ledge to the right
set_tile(LEDGE_L, {(1, 2): 14})


def definitions():
    d = block(0, FIGURE)           # stageData: the two figures
    d += block(0, TRAP)            # Coin
    d += block(0, SPIKES)          # GuardEnemy
    d += block(1, GATE)            # Rail
    d += block(0, PLATE)           # Switch
    d += block(0, FLASKS)          # Lift
    d += block(0, [(l, [(len(PALETTE),) + f[1:] for f in fr]) for l, fr in GUARD])  # ChaserEnemy
    d += block(0, [(l, [(len(PALETTE),) + f[1:] for f in fr]) for l, fr in PLAYER])  # Player
    d += bytes(TILE_FLAGS) + bytes(2688)  # collision mask: no bits, walls come from the flags
    d += block(0, HEARTS)          # menuSprite
    return d


# --- levels (Stage.loadLevel) -----------------------------------------------------------------
def level(width, tiles, start, exit_, checkpoint, figures, items=(), doors=(), springs=(), rails=(),
          switches=(), enemies=(), lifts=(), labels=(), story="THE END"):
    b = bytes([width, 6]) + bytes(tiles)
    b += s16(len(items)) + b"".join(s16(x) + s16(y) + bytes([f]) for x, y, f in items)
    b += b"".join(s16(v) for v in start + exit_ + checkpoint)
    b += b"".join(s16(x) + s16(y) for x, y in figures)
    b += s16(len(doors)) + b"".join(s16(x) + s16(y) + bytes([v]) for x, y, v in doors)
    b += s16(len(springs)) + b"".join(s16(x) + s16(y) + bytes([c]) for x, y, c in springs)
    b += s16(len(rails)) + b"".join(s16(x) + s16(y) + s16(n) for x, y, n in rails)
    b += s16(len(switches)) + b"".join(s16(r) + s16(x) + s16(y) for r, x, y in switches)
    b += s16(len(enemies))
    for x, y, right, health, idle, cool_b, cool_a in enemies:
        b += s16(x) + s16(y) + bytes([right, health]) + s16(idle) + s16(cool_b) + s16(cool_a)
    b += s16(len(lifts)) + b"".join(bytes([m]) + s16(x) + s16(y) for m, x, y in lifts)
    b += s16(0) + s16(len(labels))
    for x, y, text in labels:
        b += s16(x) + s16(y) + s16(len(text)) + text.encode("ascii")
    return b + s16(len(story)) + story.encode("ascii")


def grid(width, blocks):
    """Floor on tile row 5; blocks maps (column, row) to a tile."""
    t = [EMPTY] * (width * 6)
    for x in range(width):
        t[5 * width + x] = SOLID
    for (x, y), v in blocks.items():
        t[y * width + x] = v
    return t


FLOOR = 119  # foot of a figure standing on tile row 5

LEVEL1 = level(
    32, grid(32, {(6, 3): SOLID, (7, 3): SOLID, (6, 4): SOLID, (7, 4): SOLID, (6, 2): LEDGE_R}),
    start=(24, FLOOR), exit_=(490, FLOOR), checkpoint=(240, FLOOR),
    figures=[(470, FLOOR), (480, FLOOR)], items=[(450, 70, 0)],
    doors=[(210, FLOOR, 0)], springs=[(170, 124, 0)], rails=[(310, FLOOR, 80)],
    switches=[(0, 280, 121)], enemies=[(400, 100, 0, 2, 1500, 1500, 2500)],
    lifts=[(0, 60, FLOOR), (3, 240, FLOOR)], labels=[(40, 110, "TIP ONE")],
    story="LEVEL ONE\\IS BEHIND YOU.")
LEVEL2 = level(
    16, grid(16, {}), start=(24, FLOOR), exit_=(200, FLOOR), checkpoint=(120, FLOOR),
    figures=[(230, FLOOR), (240, FLOOR)], lifts=[(1, 80, FLOOR)], story="LEVEL TWO\\IS BEHIND YOU.")


def levels(*lv):
    return bytes([len(lv)]) + b"".join(struct.pack(">H", len(x)) for x in lv) + b"".join(lv)


def tones():
    """15 tone samples for the phone's Sound (type 1): a few placeholder bytes each."""
    samples = [bytes([2, 0x4A, 0x3A, 0x40 + i, 0]) for i in range(15)]
    return bytes([15]) + b"".join(struct.pack(">H", len(s)) for s in samples) + b"".join(samples)


def tile_sheet(top):
    """/b1 and /b2: 224x48 halves of the 14x4 sheet of 16x24 tiles; solid tiles are lighter."""
    px = bytearray(224 * 48)
    for y in range(48):
        for x in range(224):
            t = (top + y) // 24 * 14 + x // 16
            px[y * 224 + x] = 1 if t == SOLID else 0
    return picture(224, 48, [0xF124, 0xF888], bytes(px))


def main():
    files = {
        "triunghi.png": png(7, 7),
        "lo": png(61, 19),
        "f": png(240, 5, (255, 255, 255, 0)),
        "p": packed_set(), "a": a_set(), "e": packed_set(),
        "d": definitions(), "ga": tones(), "l": levels(LEVEL1, LEVEL2),
        "ch": picture(64, 128, 0xF113), "ca": picture(118, 100, 0xF335),
        "v": picture(80, 98, 0xF335), "po": picture(40, 98, 0xF553),
        "pr": picture(56, 98, 0xF335), "pr6": picture(48, 98, 0xF335),
        "b1": tile_sheet(0), "b2": tile_sheet(48),
    }
    for name, data in files.items():
        with open(os.path.join(OUT, name), "wb") as f:
            f.write(data)


if __name__ == "__main__":
    main()
