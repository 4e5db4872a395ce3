#!/usr/bin/env python3
"""Writes src/main/resources/images.dat for velbevo.VelbeVo: blank placeholder art, sprite blocks,
tile types and collision mask, silent sounds and seven small levels, in the order and layout that
GameScreen.loadAssets, Actor.load and Level.loadLevel read them."""
import os
import struct
import zlib

OUT = os.path.join(os.path.dirname(__file__), '..', 'src', 'main', 'resources', 'images.dat')


def chunk(kind, data):
    return struct.pack('>I', len(data)) + kind + data + struct.pack('>I', zlib.crc32(kind + data))


def png(w, h, plte=bytes(3)):
    """A blank palette PNG whose PLTE directly follows IHDR (palette bytes start at 41)."""
    depth = 8 if len(plte) > 6 else 1
    row = b'\0' + bytes((w * depth + 7) // 8)
    return (b'\x89PNG\r\n\x1a\n' + chunk(b'IHDR', struct.pack('>IIBBBBB', w, h, depth, 3, 0, 0, 0))
            + chunk(b'PLTE', plte)
            + chunk(b'IDAT', zlib.compress(row * h, 9)) + chunk(b'IEND', b''))


def le(*v):
    return b''.join(struct.pack('<H', x & 0xFFFF) for x in v)


def seq(frames, dur=2, dx=0, dy=0, loop=False, w=20, h=40, anchor=10, xs=None, durs=None):
    """One sequence: loop flag, frame count, then per frame x, y, w, h, ticks, dx, dy, anchor."""
    out = bytes([1 if loop else 0]) + le(frames)
    for i in range(frames):
        x = xs[i] if xs else 0
        d = durs[i] if durs else dur
        out += le(x, 0, w, h, d, dx, dy) + bytes([anchor])
    return out


def sprite(seqs, side=0):
    return le(0) + bytes([side]) + le(len(seqs)) + b''.join(seqs)


still = seq(1, 0)
prince = [
    still,                          # 0 stand
    seq(4, 2, dx=1),                # 1 start run
    seq(4, 2, dx=2),                # 2 run
    seq(2, 2, dx=1),                # 3 stop
    seq(8, 2),                      # 4 jump up
    seq(2, 2),                      # 5 turn
    seq(8, 2, dy=-3),               # 6 climb up 48 px
    still,                          # 7 hang
    seq(2, 2),                      # 8 land
    seq(2, 2),                      # 9 finish climb
    seq(4, 2, dx=-1),               # 10 crouch back over the edge
    still,                          # 11 fall
    seq(4, 2),                      # 12 die
    seq(2, 2, dx=1),                # 13 careful step
    seq(3, 2),                      # 14 draw sword
    seq(3, 2),                      # 15 sheathe sword
    still,                          # 16 en garde
    seq(3, 2, dx=2),                # 17 step forward
    seq(3, 2, dx=-2),               # 18 step back
    seq(6, 2, durs=[2, 2, 2, 2, 1, 2]),  # 19 attack, hit on frame 4
    seq(4, 2),                      # 20 parry
    seq(3, 2),                      # 21 hit
    seq(8, 2, dx=2),                # 22 running jump
    seq(2, 2),                      # 23 running turn
    seq(4, 2, dx=2),                # 24 run
    seq(5, 1),                      # 25 drink, effect on frame 3
]
guard = [
    seq(2, 2, dx=1), seq(2, 2, dx=1), still, still, still, still, seq(2, 2),
    seq(6, 2, durs=[2, 2, 2, 2, 1, 2]),  # 7 strike, hit on frame 4
    seq(3, 2), seq(3, 2), seq(3, 2), seq(3, 2), seq(2, 2),
]
trigger2 = [still, seq(4, 2), still]                            # exit door: shut, opening
hazard = [seq(2, loop=True, xs=[0, 30], durs=[10, 30])]         # chomper: shut (kills), open
plate = [still, seq(2, 2), seq(2, 2)] * 2                       # idle, pressed, springing back
door = [still, seq(3, 2), still, seq(3, 2)]                     # shut, opening, open, closing
button = [still]
faller = [still, seq(3, 2), still, still] * 2                   # rest, shake, fall, fallen
switch = [still, still, still, still]                           # potions and respawn marker
prop = [seq(2, 0)]

# Tile types: 28x12 cells of 8 px, 2x3 per 16x24 tile. 0 empty, 1 floor, 2 floor's left end (15),
# 3 floor's right end (14), 4 wall (3). 255 reads as -1 (empty).
cells = bytearray([255] * 336)
mask = bytearray(2688)


def tile(t, rows, solid_bottom):
    cx, cy = (t % 14) * 2, (t // 14) * 3
    for r, v in enumerate(rows):
        cells[(cy + r) * 28 + cx] = cells[(cy + r) * 28 + cx + 1] = v
    if solid_bottom:
        px, py = (t % 14) * 16, (t // 14) * 24
        for y in range(py + 16, py + 24):
            mask[y * 28 + px // 8] = mask[y * 28 + px // 8 + 1] = 255


tile(1, [255, 255, 1], True)
tile(2, [255, 15, 1], True)
tile(3, [255, 14, 1], True)
tile(4, [3, 3, 3], False)


# The guards' palette entries that each level sets; the PNG already holds them, so its PLTE
# checksum stays right after the patch.
GUARD_COLOURS = bytes([1, 200, 0, 0, 2, 0, 200, 0])
GUARD_PLTE = bytes(3) + bytes([200, 0, 0, 0, 200, 0]) + bytes(3 * 13)


def level(w, tiles, start, exit_, respawn, message, props=le(0), links=le(0), gates=(), plates=(),
          doors=(), buttons=(), guards=(), switches=(), fallers=()):
    out = bytes([w, len(tiles) // w]) + bytes(tiles)
    out += le(2) + GUARD_COLOURS                                 # two palette entries for guards
    out += le(0) + props + links
    out += le(*start) + le(*exit_) + le(*respawn)
    out += le(start[0], start[1], exit_[0], exit_[1])            # entrance and exit doors
    out += le(len(gates)) + b''.join(le(x, y) + bytes([p]) for x, y, p in gates)
    out += le(len(plates)) + b''.join(le(x, y) + bytes([v]) for x, y, v in plates)
    out += le(len(doors)) + b''.join(le(x, y, d) for x, y, d in doors)
    out += le(len(buttons)) + b''.join(le(d, x, y) for d, x, y in buttons)
    out += le(len(guards)) + b''.join(le(x, y) + bytes([r, hp]) + le(a, c, s)
                                      for x, y, r, hp, a, c, s in guards)
    out += le(len(switches)) + b''.join(bytes([v]) + le(x, y) for v, x, y in switches)
    out += le(len(fallers)) + b''.join(le(x, y) + bytes([o]) for x, y, o in fallers)
    text = message.encode('latin-1')
    return out + le(0) + le(len(text)) + text


# Level 0: lower floor (feet at y 159), upper floor from x 192 (feet at y 111) with a loose tile at
# x 320..335; the exit is left of the start.
W = 40
rows = [[0] * W for _ in range(4)]
rows.append([0] * 12 + [2] + [1] * 7 + [0] + [1] * 19)
rows.append([0] * W)
rows.append([1] * W)
rows += [[4] * W, [4] * W]
level0 = level(
    W, sum(rows, []), (40, 159), (16, 159), (420, 159),
    'The first gate is\\behind you. Six more\\wait in the palace.\\',
    props=le(2) + le(0) + b'0' + le(0) + b'3', links=le(1) + le(60, 140, 0) + bytes([1]),
    gates=[(300, 159, 0)], plates=[(360, 164, 0)], doors=[(250, 159, 50)],
    buttons=[(0, 130, 161)], guards=[(520, 159, 0, 2, 1000, 1000, 1500)],
    switches=[(0, 90, 159), (3, 420, 159)], fallers=[(328, 115, 0)])


def small(n):
    w = 20
    t = [0] * (w * 6) + [1] * w + [4] * (w * 2)
    return level(w, t, (40, 159), (100, 159), (40, 159),
                 'Gate %d is open.\\The palace goes on.\\' % (n + 1), switches=[(3, 40, 159)])


levels = [level0] + [small(n) for n in range(1, 7)]

sizes = [(160, 170), (224, 96), (176, 48), (365, 50), (40, 50), (20, 10), (80, 50), (60, 50),
         (40, 20), (40, 30), (40, 30), (50, 11), (40, 40), (40, 40), (40, 40), (40, 40),
         (480, 101), (176, 208), (61, 19), (55, 13)]
pngs = [png(w, h) for w, h in sizes] + [png(290, 50, GUARD_PLTE)] + [b'', b'', b'']
wav = b'RIFF' + struct.pack('<I', 44) + b'WAVEfmt ' + struct.pack('<IHHIIHH', 16, 1, 1, 8000, 8000, 1, 8) \
    + b'data' + struct.pack('<I', 8) + bytes([128] * 8)

data = bytes([len(pngs)]) + struct.pack('>I', sum(map(len, pngs)))[1:]
data += b''.join(struct.pack('>H', len(p)) for p in pngs) + b''.join(pngs)
for s in (trigger2, hazard, plate, door, button, guard, faller, switch):
    data += sprite(s)
for _ in range(7):
    data += sprite(prop)
data += bytes(cells) + bytes(mask) + sprite(prince)
data += bytes([7]) + struct.pack('>7H', *[len(wav)] * 7) + wav * 7
data += bytes([len(levels)]) + b''.join(struct.pack('>H', len(l)) for l in levels) + b''.join(levels)

with open(OUT, 'wb') as f:
    f.write(data)
print(OUT, len(data), 'bytes')
