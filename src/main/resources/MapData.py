#!/usr/bin/env python3
"""Writes MapData.pak, the level file GameState.loadLevel reads: python3 MapData.py

Container (Gfx.readNames / Gfx.readEntry): an entry count byte, then per entry its name (UTF:
a 2-byte length and the bytes) and its length (4 bytes), then the entries' bytes in order.
Entry (GameState.loadLevel): a frame count byte N and N records of five big-endian shorts
(index, then the frame's x, y, w, h in the tile sheet); a type count byte M and M bytes that map
graphic index i (1-based) to a frame; width and height bytes; then per cell, row by row, four
bytes: filler, code, graphic index and type + 1.

Codes: 0 none, 1 solid, 2 ledge strip, 3 door (its top-left tile), 4 spawn point.
Graphic index 1 marks a trap, 21 a sign; type 45 is a coin. Tiles are 16 x 16.
"""
import os
import struct

FRAMES = 56                 # the tile sheets are 8 x 7 cells of 16 x 16
TYPES = [2] * 21            # graphic index -> frame: 2 the ledge strip's line,
TYPES[0] = 3                # 1 a trap,
TYPES[20] = 4               # 21 a sign
GROUND, COIN = 1, 45

# char -> (code, graphic index, type)
CELLS = {'.': (0, 0, 0), '#': (1, 0, GROUND), '=': (2, 2, 0), 'D': (3, 0, 0), 'S': (4, 0, 0),
         'T': (0, 1, 0), 'I': (0, 21, 0), 'C': (0, 0, COIN)}


class Map:
    def __init__(self, cols, rows):
        self.rows = [['.'] * cols for _ in range(rows)]

    def fill(self, c0, r0, c1, r1, ch='#'):
        """Fills columns c0..c1 and rows r0..r1, both ends included."""
        for r in range(r0, r1 + 1):
            for c in range(c0, c1 + 1):
                self.rows[r][c] = ch
        return self

    def put(self, c, r, ch):
        self.rows[r][c] = ch
        return self

    def entry(self):
        out = bytearray([FRAMES])
        for k in range(FRAMES):
            out += struct.pack('>5h', k, (k % 8) * 16, (k // 8) * 16, 16, 16)
        out += bytes([len(TYPES)]) + bytes(TYPES)
        out += bytes([len(self.rows[0]), len(self.rows)])
        for row in self.rows:
            for ch in row:
                code, gfx, kind = CELLS[ch]
                out += bytes([0, code, gfx, kind + 1])
        return bytes(out)


def home():
    """Map 0, levels 0 and 4: ground top at y 240 and three doors, no exit tile."""
    m = Map(56, 16).fill(0, 15, 55, 15)
    for c in (1, 27, 53):
        m.put(c, 11, 'D')
    return m


def climb():
    """Map 1, level 1: from the floor at the bottom left up to the exit door at (1, 1).

    The floor (top y 448, a dip at columns 15..17) leads right to tower T1 (top 368); a jump left
    crosses to L2, which leads left to T2 (304), then T3 (240) and T4 (176) are climbed; a jump
    right crosses to H (176), which leads right to T5 (112); a jump left crosses to E (80), the
    exit's floor. Every climb face has a ledge strip on its top edge, and nothing stands above a
    climb. The pocket behind T1 holds the trap.
    """
    m = Map(32, 30).fill(0, 28, 31, 29).fill(15, 28, 17, 28, '.')
    m.fill(28, 23, 29, 27).put(28, 22, '=')                      # T1
    m.fill(9, 23, 25, 23)                                        # L2
    m.fill(0, 19, 8, 22).put(8, 18, '=')                         # T2
    m.fill(0, 15, 2, 18).put(2, 14, '=')                         # T3
    m.fill(0, 11, 0, 14).put(0, 10, '=')                         # T4
    m.fill(4, 11, 29, 11)                                        # H
    m.fill(28, 7, 29, 10).put(28, 6, '=')                        # T5
    m.fill(0, 5, 25, 5)                                          # E
    m.put(1, 1, 'D').put(13, 19, 'D').put(12, 7, 'D')
    m.put(30, 27, 'T').put(31, 27, 'S')
    m.put(8, 27, 'C').put(20, 27, 'C').put(16, 10, 'C')
    m.put(3, 27, 'I').put(20, 22, 'I')
    return m


def descent(cols, rows, floor, exit_tile, start_shelf, middle, trap_col):
    """Maps 2..4: a shelf under the start, a middle shelf whose right edge has a ledge strip to
    drop over, and the floor with the exit door; a trap at the floor's left end."""
    m = Map(cols, rows).fill(0, floor, cols - 1, rows - 1)
    c0, c1, r = start_shelf
    m.fill(c0, r, c1, r)
    c0, c1, r = middle
    m.fill(c0, r, c1, r + 2).put(c1, r - 1, '=')
    m.put(exit_tile[0], exit_tile[1], 'D')
    m.put(c0 + 2, r - 4, 'D')
    m.put(trap_col, floor - 1, 'T').put(trap_col + 1, floor - 1, 'S')
    m.put(c0 + 4, r - 1, 'C').put(c1 - 3, r - 1, 'C').put(exit_tile[0] - 6, floor - 1, 'C')
    m.put(c0 + 6, r - 1, 'I').put(exit_tile[0] - 3, floor - 1, 'I')
    return m


def main():
    maps = [home(), climb(),
            descent(32, 52, 50, (29, 46), (0, 12, 5), (10, 24, 25), 0),
            descent(47, 50, 49, (44, 45), (0, 10, 5), (6, 30, 20), 0),
            descent(58, 49, 48, (55, 44), (24, 36, 27), (30, 44, 37), 0)]
    names = ['map%d' % i for i in range(len(maps))]
    entries = [m.entry() for m in maps]
    out = bytearray([len(maps)])
    for name, data in zip(names, entries):
        out += struct.pack('>H', len(name)) + name.encode() + struct.pack('>i', len(data))
    for data in entries:
        out += data
    with open(os.path.join(os.path.dirname(os.path.abspath(__file__)), 'MapData.pak'), 'wb') as f:
        f.write(out)


if __name__ == '__main__':
    main()
