#!/usr/bin/env python3
"""Builds the game's resource archives in src/main/resources/ from the text in src/main/resdata/.

Run from anywhere: python3 tools/make_resources.py
Every archive is a pack: u16 count of offsets, u32 offsets (from 0), then the entries back to back.
All numbers are little-endian. The art is placeholder: transparent sprites, plain boxes for the
players, plain court floors and a small bitmap font.
"""
import os
import struct

ROOT = os.path.dirname(os.path.dirname(os.path.abspath(__file__)))
DATA = os.path.join(ROOT, "src", "main", "resdata")
OUT = os.path.join(ROOT, "src", "main", "resources")


def pack(entries):
    offsets = [0]
    for e in entries:
        offsets.append(offsets[-1] + len(e))
    head = struct.pack("<H", len(offsets)) + b"".join(struct.pack("<I", o) for o in offsets)
    return head + b"".join(entries)


# Sprites, in the format FrameSource.loadData reads.
N_SEQUENCES = 128  # highest sequence drawn is 82
N_ANIMS = 64       # highest anim played is 47
ANIM_FRAMES = 12   # swings hit on frame 4 or 6 and give a late power press on frame 10
RUN_FRAMES = 4     # the running sheets: a start or turn lasts one pass of its anim
N_PALETTES = 32
# ARGB4444 colours of every palette: 0 transparent, 1 the palette's own colour (text, players),
# 2-4 court floors (hard, clay, grass), then white, black, grey.
MAIN_COLOURS = [0xFFFF, 0xF000, 0xFFE2, 0xFF82, 0xFE33, 0xF2C4, 0xF2EE, 0xF999]
PALETTE = [0x0000, None, 0xF46B, 0xFC85, 0xF3A4, 0xFFFF, 0xF000, 0xF888]
# Fonts: 1 the ink, 2 an outline in black or white, whichever stands out from the ink, so text
# reads on any placeholder art (the real panels behind a font's colours are not known).
FONT_PALETTE = [0x0000, None, None, 0x0000, 0x0000, 0xFFFF, 0xF000, 0xF888]


def outline(c):
    r, g, b = (c >> 8 & 15) / 15, (c >> 4 & 15) / 15, (c & 15) / 15
    return 0xF000 if 0.3 * r + 0.55 * g + 0.15 * b > 0.4 else 0xFFFF


INDEX_BITS = 3  # 8 colours: the RLE byte is (run - 1) << 3 | colour index


def rle(pixels):
    out = bytearray()
    i = 0
    while i < len(pixels):
        j = i
        while j < len(pixels) and pixels[j] == pixels[i] and j - i < (256 >> INDEX_BITS):
            j += 1
        out.append((j - i - 1) << INDEX_BITS | pixels[i])
        i = j
    return bytes(out)


def sprite(modules, records, sequences, wide=False, frames=ANIM_FRAMES, palette=PALETTE, timed=None):
    """modules: (w, h, colour index or list of indices); records: (module, x, y[, flags]); sequences: (count, first);
    timed: {anim: ticks of each of its frames} for anims that don't run at 1 tick a frame."""
    timed = timed or {}
    flags = 0x01000000 | (0x400 if wide else 0)
    b = struct.pack("<HIH", 991, flags, len(modules))
    b += b"".join(struct.pack("<BB", w, h) for w, h, _ in modules)
    b += struct.pack("<H", len(records))
    for m, x, y, *f in records:
        b += struct.pack("<BhhB" if wide else "<BbbB", m, x, y, f[0] if f else 0)
    b += struct.pack("<H", len(sequences))
    b += b"".join(struct.pack("<BH", n, first) for n, first in sequences) + bytes(4 * len(sequences))
    # every anim plays sequence 0 for <frames> frames of 1 tick, save the timed ones
    starts = {}
    ticks = [1] * frames
    for anim, durations in sorted(timed.items()):
        starts[anim] = len(ticks)
        ticks += durations
    b += struct.pack("<H", len(ticks)) + b"".join(struct.pack("<BBbbB", 0, t, 0, 0, 0) for t in ticks)
    b += struct.pack("<H", N_ANIMS)
    b += b"".join(struct.pack("<BH", len(timed[a]), starts[a]) if a in timed else struct.pack("<BH", frames, 0)
                  for a in range(N_ANIMS))
    b += struct.pack("<HBB", 0x4444, N_PALETTES, len(palette))
    for p in range(N_PALETTES):
        colours = [MAIN_COLOURS[p % len(MAIN_COLOURS)] if c is None else c for c in palette]
        if palette is FONT_PALETTE:
            colours[2] = outline(colours[1])
        b += b"".join(struct.pack("<H", c) for c in colours)
    b += struct.pack("<H", 0x64F0)
    for w, h, pixels in modules:
        data = rle(pixels if isinstance(pixels, list) else [pixels] * (w * h))
        b += struct.pack("<H", len(data)) + data
    return b


BLANK_MODULES = [(8, 8, 0)] * 32


def blank_sprite(timed=None):
    records = [(0, 0, 0)] * N_SEQUENCES
    return sprite(BLANK_MODULES, records, [(1, i) for i in range(N_SEQUENCES)], timed=timed)


def sized_sprite(sizes, anchors=()):
    """sizes: {sequence: (w, h)}, sequences that are one blank box of the size the layout drawing
    in them measures; anchors: (x, y) of records 6 on of sequence 0, which getFrameX/Y read."""
    first = 32 - len(sizes)
    modules = BLANK_MODULES[:first] + [(w, h, 0) for w, h in sizes.values()]
    records = [(0, 0, 0)] * N_SEQUENCES + [(first + n, 0, 0) for n in range(len(sizes))]
    sequences = [(1, i) for i in range(N_SEQUENCES)]
    for n, s in enumerate(sizes):
        sequences[s] = (1, N_SEQUENCES + n)
    if anchors:
        sequences[0] = (6 + len(anchors), len(records))
        records += [(0, 0, 0)] * 6 + [(0, x, y) for x, y in anchors]
    return sprite(modules, records, sequences)


# /d1 entry 0: the sound prompt centres its text in sequence 8 (132 wide at x 38) and the soft-key
# labels in sequence 7 (drawn at x 0 and 164); the bracket centres each name (up to 9 characters)
# in sequence 20 at x 20, and the map header its "Page n" label.
DIALOG_SIZES = {7: (44, 13), 8: (132, 20), 20: (60, 15)}
# /d1 entry 1: drawPartyMenu puts stat label i at record 6 + i of sequence 0, by the corner of the
# stat pentagon drawPortraits centres at (40, 30): top, upper left, lower left, lower right, upper right.
RADAR_ANCHORS = [(40, 8), (6, 24), (14, 49), (66, 49), (76, 24)]
# /s8 entry 3: the pause menu rows (drawOptionList) and the match stats rows; entry 4: the profile
# and save-slot buttons (sequence 7) and the map's item name bar (sequence 11, text 9 high drawn
# from half its height less 1).
ROW_SIZES = {0: (120, 15)}
MAP_SIZES = {7: (120, 16), 11: (208, 16)}


# The match sheet's anims 0 and 2 are the serve toss, whose meter runs to (frames + 1) / 2 - 1
# (releaseToss). The tutorial feed is a serve timed at half a meter of 12 (AiPlayer.animate), so the
# toss has 25 frames.
TOSS_TICKS = [1] * 25

# The strokes sheets' anim 24 is the pose a computer feeds the tutorial ball from (hit after its
# frame 3): with real art the feed comes about a second (8 ticks) in, time to run to the ball.
FEED_TICKS = [2, 2, 2, 2] + [1] * (ANIM_FRAMES - 4)


def player_sprite(frames=ANIM_FRAMES, timed=None):
    # a 6x14 box standing on the anchor point, in palette colour 1
    modules = [(6, 14, 1)] + BLANK_MODULES[1:]
    records = [(0, -3, -14)] * N_SEQUENCES
    return sprite(modules, records, [(1, i) for i in range(N_SEQUENCES)], frames=frames, timed=timed)


def court_sprite():
    # sequences 0-2 fill 256x256 with the hard, clay and grass floor colours
    modules = BLANK_MODULES[:1] + [(64, 64, 2), (64, 64, 3), (64, 64, 4)] + BLANK_MODULES[4:]
    records = [(0, 0, 0)] * N_SEQUENCES
    sequences = [(1, i) for i in range(N_SEQUENCES)]
    for floor in range(3):
        sequences[floor] = (16, len(records))
        records += [(1 + floor, 64 * x, 64 * y) for y in range(4) for x in range(4)]
    return sprite(modules, records, sequences, wide=True)


def font_sprite(band=False):
    glyphs = {}
    for line in open(os.path.join(DATA, "font.txt"), encoding="utf-8"):
        rows = line.split()[1:]
        if len(rows) != 7 or line[1] != " " or any(len(r) != 5 or set(r) - set(".#") for r in rows):
            continue  # a comment
        glyphs[line[0]] = rows
    # Only ink is drawn, since FrameSource blits blocks with drawRGB and MicroEmulator writes those
    # pixels without blending (a transparent background shows black): record c points (flag 0x10)
    # to sequence n of glyph n, made of 1-pixel-high runs of ink and of its outline; block n, never
    # drawn, gives the glyph's advance width. The advance holds the gap between glyphs and record
    # 0's x (the tracking) is 0, since wrapText counts block widths only.
    space = len(glyphs) + 1
    runs = space + 1  # blocks runs + k - 1 are k pixels of ink, blocks edge + k - 1 k of outline
    edge = runs + 5
    modules = [(3, 8, 0)] + [(6, 8, 0)] * len(glyphs) + [(4, 8, 0)] + [(k, 1, 1) for k in range(1, 6)]
    modules += [(k, 1, 2) for k in range(1, 8)]
    sequence_of = {ch: i + 1 for i, ch in enumerate(glyphs)}
    # record c draws character c (lower case as upper case)
    records = [(sequence_of.get(chr(c).upper(), space), 0, 0, 0x10) for c in range(256)]
    sequences = [(1, 0)] + [(0, 0)] * (N_SEQUENCES - 1)
    if band:
        # drawBand paints sequence 0 of the last font as the soft-key band, 208 x 13 at y 195
        band_sequence = edge + 7
        records[0] = (band_sequence, 0, 0, 0x10)
        modules.append((208, 13, 6))
        sequences[band_sequence] = (1, len(records))
        records.append((band_sequence, 0, 0))
    for ch, rows in glyphs.items():
        first = len(records)
        ink = {(x, y) for y, row in enumerate(rows) for x, c in enumerate(row) if c == "#"}
        rim = {(x + dx, y + dy) for x, y in ink for dx, dy in ((-1, 0), (1, 0), (0, -1), (0, 1))} - ink
        for cells, base in ((rim, edge), (ink, runs)):
            for y in range(-1, 8):
                x = -1
                while x < 6:
                    k = 0
                    while (x + k, y) in cells:
                        k += 1
                    if k:
                        records.append((base + k - 1, x, y))
                    x += k or 1
        sequences[sequence_of[ch]] = (len(records) - first, first)
    return sprite(modules, records, sequences, palette=FONT_PALETTE)


CHAR_MAP = bytes(range(256))  # character code -> glyph (record) index


# Text tables, as loadTexts reads them: NUL-terminated strings plus an index of end offsets.
N_TEXTS = 320


def texts(group):
    strings = ["%d.%d" % (group, i) for i in range(N_TEXTS)]
    for line in open(os.path.join(DATA, "text%d.txt" % group), encoding="utf-8"):
        line = line.rstrip("\r\n")
        if line.startswith("#") or not line.strip():
            continue
        number, text = line.split("\t", 1)
        strings[int(number)] = text.replace("\\n", "\n")
    data = b""
    index = struct.pack("<H", N_TEXTS)
    for s in strings:
        data += s.encode("utf-8") + b"\0"
        index += struct.pack("<H", len(data))
    assert len(data) < 65536
    return [data, index]


# Packed tables, as readArray reads them. One blob serves as both /it entry 3 and entry 4:
# 8-byte descriptors at the fixed offsets the loader uses, then the values.
DESCRIPTOR_END = 2505
TYPES = {"s8": (0, "<b"), "s16": (1, "<h"), "s32": (2, "<i")}


def tables():
    parsed = []
    for line in open(os.path.join(DATA, "tables.txt"), encoding="utf-8"):
        line = line.split("#", 1)[0].strip()
        if line.startswith("@"):
            _, offset, kind, dims = line.split()[:4]
            parsed.append((int(offset), kind, int(dims), []))
        elif line:
            path, values = line.split(":")
            parsed[-1][3].append(([int(v) for v in path.split()], [int(v, 0) for v in values.split()]))
    desc = bytearray(b"\xff" * DESCRIPTOR_END)
    values = bytearray()
    for number, (offset, kind, dims, rows) in enumerate(parsed):
        code, fmt = TYPES[kind]
        limit = parsed[number + 1][0] - 3 if number + 1 < len(parsed) else DESCRIPTOR_END
        assert offset + 8 * len(rows) <= limit, "table %d has too many rows" % offset
        desc[offset - 3] = code
        for n, (path, row) in enumerate(rows):
            assert len(path) == dims - 1 and len(row) < 128, "bad row in table %d" % offset
            key = sum(index << (8 * level) for level, index in enumerate(reversed(path)))
            start = DESCRIPTOR_END + len(values)
            desc[offset + 8 * n:offset + 8 * n + 8] = struct.pack("<BIbh", 0x10 + number, key, len(row), start)
            for v in row:
                if kind == "s32" and v > 0x7FFFFFFF:
                    v -= 1 << 32  # colours written as 0xAARRGGBB
                values += struct.pack(fmt, v)
    assert DESCRIPTOR_END + len(values) < 32768
    return bytes(desc + values)


MIDI = b"MThd" + struct.pack(">IHHH", 6, 0, 1, 96) + b"MTrk" + struct.pack(">I", 4) + b"\x00\xff\x2f\x00"


def main():
    blob = tables()
    archives = {
        "it": [blank_sprite()] * 3 + [blob, blob],
        "d1": [sized_sprite(DIALOG_SIZES), sized_sprite({}, RADAR_ANCHORS)] + [blank_sprite()] * 3,
        "d2": [blank_sprite()] * 7,
        "s0": [blank_sprite()] * 5,
        "s1": [blank_sprite()] * 8,
        "s8": [blank_sprite(), blank_sprite({0: TOSS_TICKS, 2: TOSS_TICKS}), blank_sprite()] + [sized_sprite(ROW_SIZES), sized_sprite(MAP_SIZES)],
        "s9": [blank_sprite()] * 2,
        "s11": [blank_sprite()] * 2 + [court_sprite()] * 2 + [blank_sprite()],
        "s110": [blank_sprite(), court_sprite()],
        "s111": [blank_sprite(), court_sprite()],
        "st": texts(0) + texts(1) + texts(3) + texts(2),
        "ft": [CHAR_MAP] * 4 + [font_sprite()] * 4 + [font_sprite(band=True)],
        "m0": [MIDI] * 17,
    }
    # player sheets, near/far: running /s10 /s3, strokes /s2 /s4, reactions /s5 /s7
    for name in ("s2", "s4"):
        archives[name] = [player_sprite(timed={24: FEED_TICKS})] * 2
    for name in ("s5", "s7"):
        archives[name] = [player_sprite()] * 2
    for name in ("s3", "s10"):
        archives[name] = [player_sprite(RUN_FRAMES)] * 2
    os.makedirs(OUT, exist_ok=True)
    for name, entries in sorted(archives.items()):
        with open(os.path.join(OUT, name), "wb") as f:
            f.write(pack(entries))


if __name__ == "__main__":
    main()
