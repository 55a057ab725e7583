#!/usr/bin/env python3
"""Writes the game's data files into src/main/resources, in the layouts that GameCanvas and Renderer read
(see the top of Renderer.java). Run it from the repository root: python3 data/make.py

Every file is a pack: u16 count (entries + 1), then count u32 offsets (the last one the end), then the entries.
"""
import os
import struct

OUT = os.path.join(os.path.dirname(os.path.abspath(__file__)), "..", "src", "main", "resources")


def pack(name, entries):
    offsets, pos = [], 0
    for e in entries:
        offsets.append(pos)
        pos += len(e)
    offsets.append(pos)
    with open(os.path.join(OUT, name), "wb") as f:
        f.write(struct.pack("<H", len(offsets)))
        f.write(b"".join(struct.pack("<I", o) for o in offsets))
        f.write(b"".join(bytes(e) for e in entries))


# ---- texts (/s): u16 count, then readUTF strings; '~' breaks a line
TEXTS = [
    "(C) 2026 MAM2 TEAM",                      # 0 under the logo
    "Enable sound?",                            # 1
    "Press 5",                                  # 2
    "Loading",                                  # 3
    "New game", "Continue", "Select level", "Sound: ", "Help", "About", "Exit", "Options",   # 4-11
    "Resume", "Sound: ", "Help", "Restart level", "Main menu", "Exit",                       # 12-17
    "Yes", "No",                                                                             # 18-19
    "1 The Gate", "2 Old Wall", "3 Stone Steps", "4 Deep Woods", "5 The Updraft",
    "6 Dark Halls", "7 Rope Bridge", "8 The Keep", "9 The Summit",                           # 20-28
    "Select", "Back", "Pause", "OK", "Menu",                                                 # 29-33
    "", "",                                                                                  # 34-35
    "Are you sure?",                                                                         # 36
    "Start a new game? Your saved progress will be lost.",                                   # 37
    "Start this level? Your saved progress will be lost.",                                   # 38
    "The keep on the mountain has fallen silent. Its guards have turned to stone and its "
    "gates are shut.~~You are the last climber of the valley. Climb the nine stages, push "
    "the old blocks, dodge the traps and reach the summit.",                                 # 39 intro
    "The summit is reached. The keep wakes, its gates open and the valley is safe again.~~"
    "Thank you for playing!",                                                                # 40 ending
    "You fell! Try again?",                                                                  # 41
    "Walk with 2 4 6 8. Walk into a step one higher to climb it, off a ledge to jump down.",
    "Exit: the far side",                                                                    # 42-43
    "Old blocks stand in the way. Walk into one to push it, or press 5 next to it.",
    "Tip: 5 breaks cracks",                                                                  # 44-45
    "The woods are full of guards. Press 5 to strike them before they strike you.",
    "Tip: take the hearts",                                                                  # 46-47
    "A strong wind carries you up the cliff. Steer left and right around the rocks.",
    "Tip: 4 and 6 steer",                                                                    # 48-49
    "The halls are dark and the traps are old. Watch the floor before you step.",
    "Tip: plates open ways",                                                                 # 50-51
    "The keep itself. Every trick you have learnt is needed here.",
    "Tip: ropes cross gaps",                                                                 # 52-53
    "Bonus", "Time", "Items", "Retries", "Hits", "Level score", "Total score",               # 54-60
    "Move: 2 4 6 8 or the arrows. Press a way once to turn, hold it to walk. Walk into a "
    "step one higher to climb, off a ledge to jump down.",                                   # 61 help 1
    "5 strikes, grabs blocks, picks up and throws, and takes hearts. The right soft key "
    "pauses. Reach the exit of every stage.",                                                # 62 help 2
    "MAM2~Version VER~~A climbing puzzle game for phones.~~Made by the MAM2 team.",          # 63 about
]


def texts():
    out = bytearray(struct.pack("<H", len(TEXTS)))
    for t in TEXTS:
        b = t.encode("utf-8")
        out += struct.pack(">H", len(b)) + b
    return out


# ---- font (/spl 2): 5x7 glyphs from ' ' to '_', rows of 5 bits, top row first
GLYPHS = """
00 00 00 00 00 00 00|04 04 04 04 04 00 04|0A 0A 00 00 00 00 00|0A 1F 0A 0A 1F 0A 00
04 0F 14 0E 05 1E 04|18 19 02 04 08 13 03|0C 12 14 08 15 12 0D|04 04 00 00 00 00 00
02 04 08 08 08 04 02|08 04 02 02 02 04 08|00 04 15 0E 15 04 00|00 04 04 1F 04 04 00
00 00 00 00 04 04 08|00 00 00 1F 00 00 00|00 00 00 00 00 00 04|01 01 02 04 08 10 10
0E 11 13 15 19 11 0E|04 0C 04 04 04 04 0E|0E 11 01 02 04 08 1F|1F 02 04 02 01 11 0E
02 06 0A 12 1F 02 02|1F 10 1E 01 01 11 0E|06 08 10 1E 11 11 0E|1F 01 02 04 08 08 08
0E 11 11 0E 11 11 0E|0E 11 11 0F 01 02 0C|00 04 00 00 00 04 00|00 04 00 00 04 04 08
02 04 08 10 08 04 02|00 00 1F 00 1F 00 00|08 04 02 01 02 04 08|0E 11 01 02 04 00 04
0E 11 17 15 17 10 0E|0E 11 11 1F 11 11 11|1E 11 11 1E 11 11 1E|0E 11 10 10 10 11 0E
1E 11 11 11 11 11 1E|1F 10 10 1E 10 10 1F|1F 10 10 1E 10 10 10|0E 11 10 17 11 11 0F
11 11 11 1F 11 11 11|0E 04 04 04 04 04 0E|07 02 02 02 02 12 0C|11 12 14 18 14 12 11
10 10 10 10 10 10 1F|11 1B 15 15 11 11 11|11 11 19 15 13 11 11|0E 11 11 11 11 11 0E
1E 11 11 1E 10 10 10|0E 11 11 11 15 12 0D|1E 11 11 1E 14 12 11|0F 10 10 0E 01 01 1E
1F 04 04 04 04 04 04|11 11 11 11 11 11 0E|11 11 11 11 11 0A 04|11 11 11 15 15 15 0A
11 11 0A 04 0A 11 11|11 11 11 0A 04 04 04|1F 01 02 04 08 10 1F|0E 08 08 08 08 08 0E
10 10 08 04 02 01 01|0E 02 02 02 02 02 0E|04 0A 11 00 00 00 00|00 00 00 00 00 00 1F
"""

GLYPH_ROWS = [[int(v, 16) for v in g.split()] for g in GLYPHS.replace("\n", "|").split("|") if g.strip()]

# colour rows the renderer's colorRow picks: (shadow, body) as 0xRGBA, 4 bits each
FONT_COLOURS = [
    (0x000F, 0xFFFF),  # 0 plain, highlighted
    (0x0000, 0x998F),  # 1 disabled menu entry
    (0x0000, 0x124F),  # 2 menu entry on the gradient, blinking prompt
    (0x000F, 0xFE4F),  # 3 titles
    (0x000F, 0xFFFF),  # 4
    (0x0000, 0x432F),  # 5 HUD
    (0x000F, 0xFFFF),  # 6
    (0x000F, 0xABCF),  # 7 dimmed text on black
    (0x0000, 0x421F),  # 8 line under the logo
]


def glyph_rects(rows):
    """Runs of set bits a row, joined down the rows where they repeat; x shifted to the first used column."""
    runs = []
    for y, bits in enumerate(rows):
        x = 0
        while x < 5:
            if bits >> (4 - x) & 1:
                start = x
                while x < 5 and bits >> (4 - x) & 1:
                    x += 1
                runs.append([start, y, x - start, 1])
            x += 1
    rects = []
    for r in runs:
        for q in rects:
            if q[0] == r[0] and q[2] == r[2] and q[1] + q[3] == r[1]:
                q[3] += 1
                break
        else:
            rects.append(r)
    if not rects:
        return 3, []
    left = min(r[0] for r in rects)
    width = max(r[0] + r[2] for r in rects) - left
    return width, [[r[0] - left, r[1], r[2], r[3]] for r in rects]


def font():
    out = bytearray([len(FONT_COLOURS) << 4 | 2])
    for row in FONT_COLOURS:
        for c in row:
            out += bytes([c >> 8, c & 0xFF])
    out += bytes([len(GLYPH_ROWS), 7])
    for g in GLYPH_ROWS:
        width, body = glyph_rects(g)
        shadow = [[x + 1, y + 1, w, h] for x, y, w, h in body]
        assert len(body) < 16
        out += bytes([width, len(shadow) << 4 | len(body)])
        for x, y, w, h in shadow + body:
            out += bytes([x << 4 | y, w << 4 | h])
    return out


# ---- palette (/spl 3): rows of 8 RGB colours. Rows 0-15 the sprites (variant + layer picks one),
# 16-19 tile set 1, 20-23 tile set 2, 24-25 the splash and the logo.
BODY = [(60, 110, 200), (40, 140, 220), (200, 60, 60), (230, 120, 40), (120, 60, 160), (90, 90, 100),
        (60, 160, 90), (200, 180, 60), (150, 60, 90), (70, 120, 60), (170, 70, 40), (60, 60, 140),
        (110, 40, 40), (40, 120, 120), (160, 160, 170), (90, 60, 40)]
TILES = {
    1: [(40, 70, 40)] + [(70 + 12 * h, 110 + 12 * h, 50 + 6 * h) for h in range(1, 9)] +
       [(30, 60, 130), (0, 0, 0), (150, 110, 60), (110, 110, 120), (200, 70, 30), (0, 0, 0), (90, 70, 50),
        (30, 40, 30), (220, 230, 160), (240, 220, 60), (230, 60, 60)],
    2: [(50, 45, 60)] + [(90 + 14 * h, 85 + 12 * h, 95 + 10 * h) for h in range(1, 9)] +
       [(20, 30, 90), (0, 0, 0), (140, 100, 50), (70, 60, 80), (210, 80, 20), (0, 0, 0), (60, 50, 70),
        (25, 20, 35), (220, 210, 230), (240, 220, 60), (230, 60, 60)],
}
UI = [(20, 20, 40), (250, 240, 220), (230, 160, 60), (120, 60, 30), (60, 90, 160), (180, 200, 230),
      (90, 140, 70), (40, 60, 40), (255, 255, 255), (200, 60, 40), (0, 0, 0), (255, 220, 80),
      (140, 110, 90), (100, 80, 70), (70, 60, 60), (30, 30, 30)]


def palette():
    colours = []
    for body in BODY:
        dark = tuple(v * 2 // 3 for v in body)
        colours += [(30, 20, 20), (240, 190, 150), body, dark, (250, 240, 200), (70, 50, 40), (220, 40, 40),
                    (255, 255, 255)]
    for t in (1, 2):
        colours += (TILES[t] + [(0, 0, 0)] * 32)[:32]
    colours += UI
    return bytearray(v for c in colours for v in c)


# ---- sprite sets: frames of rectangles (x, y, w, h, colour) and animations of (frame, duration, dx, dy, flags)
class Sprites:
    def __init__(self):
        self.frames, self.anims = [], []

    def frame(self, rects):
        rects = [tuple(r) for r in rects]
        if rects not in self.frames:
            self.frames.append(rects)
        return self.frames.index(rects)

    def anim(self, frames, duration=1, flags=0):
        self.anims.append([(self.frame(f), duration, 0, 0, flags) for f in frames])

    def data(self):
        out = bytearray([len(self.frames)])
        for f in self.frames:
            out.append(len(f))
            for x, y, w, h, c in f:
                out += bytes([x & 0xFF, y & 0xFF, w, h, c])
        out.append(len(self.anims))
        for a in self.anims:
            out.append(len(a))
            for e in a:
                out += bytes(v & 0xFF for v in e)
        return out


def figure(view, pose=0, lift=0, arms=None, body=2, head=1, weapon=None):
    """A standing figure on its tile centre; view 0 back, 1 side (facing right), 2 front."""
    legs = {0: [(-3, 0, 2, 4), (1, 0, 2, 4)], 1: [(-4, 0, 2, 3), (2, 0, 2, 4)], 2: [(-2, 0, 2, 4), (0, 0, 2, 3)]}[pose]
    y = -lift
    r = [(-4, 3, 8, 2, 0)]
    r += [(x, ly + y - 2, w, h, 5) for x, ly, w, h in legs]
    r += [(-4, y - 10, 8, 8, body), (-4, y - 10, 2, 8, 3), (-3, y - 16, 6, 6, head)]
    if view == 0:
        r.append((-3, y - 16, 6, 3, 5))
    elif view == 1:
        r += [(1, y - 14, 1, 1, 0), (3, y - 13, 1, 1, head)]
    else:
        r += [(-2, y - 14, 1, 1, 0), (1, y - 14, 1, 1, 0)]
    for ax, ay, aw, ah in (arms or [(-5, -9, 1, 5), (4, -9, 1, 5)]):
        r.append((ax, ay + y, aw, ah, head))
    if weapon:
        r.append(weapon + (7,))
    return r


STRIKE = {0: [(2, -22, 2, 8), (2, -26, 2, 10), (2, -20, 2, 6)], 1: [(4, -9, 6, 2), (4, -8, 9, 2), (4, -8, 5, 2)],
          2: [(2, -3, 2, 7), (2, -2, 2, 10), (2, -3, 2, 5)]}
VIEWS = (0, 1, 2)  # the order of the dirSlot animations: up, side, down


def person(s, body=2, head=1):
    """The animations the player (and the double, type 39) asks for, 0-35."""
    for v in VIEWS:                                    # 0-2 stand
        s.anim([figure(v, body=body, head=head)], 0)
    for v in VIEWS:                                    # 3-5 walk
        s.anim([figure(v, 1, body=body, head=head), figure(v, 0, body=body, head=head),
                figure(v, 2, body=body, head=head), figure(v, 0, body=body, head=head)])
    for v in VIEWS:                                    # 6-8 jump
        s.anim([figure(v, 0, lift, body=body, head=head) for lift in (2, 5, 7, 7, 5, 2)])
    for v in VIEWS:                                    # 9-11 grab, push, pull
        s.anim([figure(v, 1, arms=[(3, -8, 4, 2)], body=body, head=head),
                figure(v, 2, arms=[(3, -8, 4, 2)], body=body, head=head)], 2)
    for v in VIEWS:                                    # 12-14 hurt
        s.anim([figure(v, body=6, head=head), figure(v, lift=1, body=body, head=head)] * 2, 1)
    s.anim([figure(2, body=body, head=head)], 0)   # 15-17 unused
    s.anim([figure(1, body=body, head=head)], 0)
    s.anim([figure(0, body=body, head=head)], 0)
    up = [(-5, -18, 1, 9), (4, -18, 1, 9)]
    for v in VIEWS:                                    # 18-20 carry, lift
        s.anim([figure(v, arms=up, body=body, head=head)] * 4, 1)
    for v in VIEWS:                                    # 21-23 carry and walk
        s.anim([figure(v, p, arms=up, body=body, head=head) for p in (1, 0, 2, 0)])
    fall = [figure(2, body=body, head=head), figure(2, lift=-2, body=6, head=head),
            [(-6, 0, 12, 4, body), (-8, 0, 4, 4, head), (-6, 3, 12, 2, 0)],
            [(-7, 1, 14, 3, body), (-9, 1, 4, 3, head)]]
    for _ in range(3):                                 # 24-26: 24 falls (and the double's 24-26)
        s.anims.append([(s.frame(f), 2, 0, 0, 0) for f in fall])
    s.anims[26] = [(s.frame(figure(1, 2, 3, arms=[(-1, -22, 2, 10)], body=body, head=head)), 1, 0, 0, 0)]
    for v in VIEWS:                                    # 27-29 strike, hits on frame 2
        s.anim([figure(v, 0, body=body, head=head, weapon=STRIKE[v][k]) for k in (2, 0, 1, 2)], 1)
    for v in VIEWS:                                    # 30-32 the double's strike
        s.anim([figure(v, 1, body=body, head=head, weapon=STRIKE[v][k]) for k in (0, 1, 1, 0)], 1)
    s.anim([figure(2, body=body, head=head)], 0)   # 33 unused
    wings = [(-9, -10, 5, 2), (4, -10, 5, 2)]
    for lift in (0, 0):                                # 34 drift down, 35 drift up
        s.anim([figure(0, 0, lift, arms=wings, body=body, head=head), figure(0, 2, lift, arms=wings, body=body, head=head)], 2)


def guard(s, order, attack_frames, hit_frame, body=2, head=1):
    """An enemy: order lists (kind, view) an animation; kinds: stand, walk, strike, hurt, die, aim, shoot."""
    for kind, view in order:
        if kind == "stand":
            s.anim([figure(view, body=body, head=head), figure(view, lift=1, body=body, head=head)], 3)
        elif kind == "walk":
            s.anim([figure(view, p, body=body, head=head) for p in (1, 0, 2, 0)])
        elif kind == "strike":
            s.anim([figure(view, body=body, head=head, weapon=STRIKE[view][2 if k == hit_frame else 0])
                    for k in range(attack_frames)])
        elif kind == "hurt":
            s.anim([figure(view, body=6, head=head), figure(view, lift=1, body=body, head=head)] * 2)
        elif kind == "die":
            s.anim([figure(2, body=6, head=head), [(-6, 0, 12, 4, body), (-8, 0, 4, 4, head)],
                    [(-5, 1, 10, 3, 3)]], 2)
        elif kind == "aim":
            s.anim([figure(view, arms=[(3, -12, 5, 2)], body=body, head=head)], 2)
        elif kind == "shoot":
            s.anim([figure(view, arms=[(3, -12, 5, 2)], body=body, head=head),
                    figure(view, arms=[(3, -12, 7, 2)], body=body, head=head),
                    figure(view, arms=[(3, -12, 7, 2), (10, -13, 3, 3)], body=body, head=head),
                    figure(view, arms=[(3, -12, 5, 2)], body=body, head=head)], 2)


def box(w, h, c, y=0, edge=0):
    return [(-w // 2, y - h // 2, w, h, edge), (-w // 2 + 1, y - h // 2 + 1, w - 2, h - 2, c)]


def sprite_sets():
    player = Sprites()
    person(player)

    hud = Sprites()
    hud.frame([(-64, -9, 128, 1, 5), (-64, 11, 128, 1, 5), (-58, -5, 4, 4, 6), (-54, -5, 4, 4, 6),
               (-57, -2, 6, 4, 6), (-55, 2, 2, 2, 6), (-19, 1, 58, 6, 5)])
    hud.frame([(-18, 2, 56, 4, 6), (-18, 2, 56, 1, 7)])

    effects = Sprites()
    effects.anim([box(6, 6, 5, -8) + [(-1, -9, 2, 2, 4)]], 0)                       # 0 a stone, thrown or shot
    effects.anim([[(-3, -11, 6, 6, 7)], [(-5, -13, 10, 10, 4)], [(-6, -14, 3, 3, 4), (3, -14, 3, 3, 4),
                  (-6, -5, 3, 3, 4), (3, -5, 3, 3, 4)]], 1)                           # 1 a puff
    effects.anim([[(-6, -8, 5, 5, 3), (1, -9, 5, 5, 3)], [(-8, -6, 4, 4, 3), (4, -7, 4, 4, 3)],
                  [(-9, -2, 3, 3, 3), (6, -3, 3, 3, 3)]], 1)                          # 2 debris

    items = Sprites()
    heart = [(-4, -9, 3, 3, 6), (1, -9, 3, 3, 6), (-4, -7, 8, 3, 6), (-3, -4, 6, 2, 6), (-1, -2, 2, 1, 6)]
    items.anim([heart, [(x, y - 1, w, h, c) for x, y, w, h, c in heart]], 4)          # 0 a heart
    items.anim([heart], 0)                                                            # 1 a heart, still
    items.anim([[(-3, 1, 6, 2, 0)]], 0)                                               # 2 taken
    items.anim([[(-1, -14, 2, 16, 5), (-3, -14, 6, 2, 3)]], 0)                        # 3 a rope post
    items.anim([[(-1, -14, 2, 16, 5), (-3, -14, 6, 2, 3)]], 0)                        # 4 the post at the far end

    falling = Sprites()
    for c in (5, 3, 0, 2):                                                            # 0-3 a rock, a log, ...
        falling.anim([box(14, 12, c, -8, 0)], 0)

    blocks = Sprites()
    block = [(-12, -12, 24, 14, 0), (-11, -11, 22, 12, 3), (-11, -11, 22, 3, 4)]
    crack = [(-3, -8, 1, 5, 0), (-2, -4, 3, 1, 0), (2, -6, 1, 4, 0)]
    blocks.anim([block], 0)                                                           # 0 a block
    blocks.anim([block], 0)                                                           # 1 a block that has moved
    blocks.anim([block + crack], 0)                                                   # 2 a cracked block
    blocks.anim([block], 0)                                                           # 3-5
    blocks.anim([block], 0)
    blocks.anim([block], 0)
    blocks.anim([block, [(x, y + 4, w, h, c) for x, y, w, h, c in block],
                 [(-12, 0, 24, 4, 0), (-11, 0, 22, 3, 3)]], 2)                        # 6 sinks into a hole

    traps = Sprites()
    for w, h in ((8, 8), (24, 6), (8, 24)):                                          # 0-3, 4-7, 8-11
        down = [(-w // 2, -h // 2, w, h, 0)] + [(x, -h // 2 + 1, 1, 1, 5) for x in range(-w // 2 + 1, w // 2, 3)]
        up = [(-w // 2, -h // 2, w, h, 0)] + [(x, -h // 2 - 3, 1, 4, 7) for x in range(-w // 2 + 1, w // 2, 3)]
        half = [(-w // 2, -h // 2, w, h, 0)] + [(x, -h // 2 - 1, 1, 2, 7) for x in range(-w // 2 + 1, w // 2, 3)]
        traps.anim([down], 0)
        traps.anim([half, up, up], 1)
        traps.anim([up, half, down], 1)
        traps.anim([up], 0)
    return player, hud, effects, items, falling, blocks, traps


def more_sprite_sets():
    plates = Sprites()
    plates.anim([[(-6, -4, 12, 8, 0), (-5, -4, 10, 6, 4)]], 0)                        # 0 up
    plates.anim([[(-6, -3, 12, 7, 0), (-5, -2, 10, 4, 5)]], 0)                        # 1 pressed
    plates.anim([[(-1, -16, 2, 6, 6), (-1, -8, 2, 2, 6)]], 0)                        # 2 the marker over a plate

    soldier = Sprites()                                                               # type 10 (state 19)
    guard(soldier, [("stand", 0), ("stand", 1), ("stand", 2), ("walk", 0), ("walk", 1), ("walk", 2),
                    ("strike", 0), ("strike", 1), ("strike", 2), ("hurt", 2), ("hurt", 1), ("hurt", 0),
                    ("die", 2)], 5, 3, body=6, head=1)

    archer = Sprites()                                                                # type 5 (state 25)
    guard(archer, [("stand", 0), ("stand", 1), ("stand", 2), ("walk", 0), ("walk", 1), ("walk", 2),
                   ("strike", 0), ("strike", 1), ("strike", 2), ("aim", 0), ("aim", 1), ("aim", 2),
                   ("shoot", 0), ("shoot", 1), ("shoot", 2), ("hurt", 2), ("hurt", 1), ("hurt", 0)], 5, 3,
          body=3, head=1)

    lurker = Sprites()                                                                # type 66 (state 13)
    pit = [(-8, -4, 16, 8, 0)]
    lurker.anim([pit], 0)                                                             # 0 hidden
    lurker.anim([pit + [(-6, -10, 12, 8, 6), (-4, -8, 2, 2, 7), (2, -8, 2, 2, 7)]], 0)  # 1 caught
    lurker.anim([pit + [(-6, -12, 12, 10, 6)]], 2)                                    # 2 holds
    lurker.anim([pit + [(-4, -6, 8, 4, 6)], pit + [(-6, -10, 12, 8, 6)]], 1)          # 3 rises
    lurker.anim([pit + [(-6, -10, 12, 8, 6)], pit + [(-4, -6, 8, 4, 6)], pit], 1)     # 4 sinks

    brute = Sprites()                                                                 # type 47 (state 23)
    big = dict(body=2, head=5)
    guard(brute, [("stand", 0), ("stand", 1), ("stand", 2), ("hurt", 2), ("hurt", 1), ("hurt", 0),
                  ("strike", 0), ("strike", 1), ("strike", 2), ("walk", 0), ("walk", 1), ("walk", 2),
                  ("aim", 0), ("aim", 1), ("aim", 2)], 9, 7, **big)
    for i in (6, 7, 8):
        brute.anims[i] = [(f, 1, 0, 0, 0) for f, d, x, y, fl in brute.anims[i]]
        brute.anims[i][1] = (brute.frame(figure(VIEWS[i - 6], weapon=STRIKE[VIEWS[i - 6]][2], **big)), 1, 0, 0, 0)

    signs = Sprites()
    board = [(-1, -6, 2, 8, 5), (-7, -20, 14, 14, 0), (-6, -19, 12, 12, 4)]
    arrows = {0: [(-1, -17, 2, 8), (-3, -15, 6, 2)], 1: [(-1, -17, 2, 8), (-3, -11, 6, 2)],
              2: [(-5, -14, 9, 2), (-3, -16, 2, 6)], 3: [(-4, -14, 9, 2), (1, -16, 2, 6)]}
    for a in range(4):                                                                # 0-3 up, down, left, right
        signs.anim([board + [r + (6,) for r in arrows[a]]], 0)
    return plates, soldier, archer, lurker, brute, signs


def splash():
    s = Sprites()
    ui = 184  # the first UI colour, as the renderer's variant 1 sees it
    rects = [(-64, -64, 128, 128, ui + 4), (-64, -30, 128, 30, ui + 5), (-64, 0, 128, 64, ui + 6),
             (-48, -20, 40, 60, ui + 7), (-40, -36, 24, 76, ui + 7), (8, -12, 48, 52, ui + 7),
             (-16, -8, 28, 48, ui + 13), (-12, -28, 20, 20, ui + 13), (-8, -36, 4, 8, ui + 13),
             (2, -36, 4, 8, ui + 13), (-4, 24, 6, 16, ui + 15), (-64, 40, 128, 24, ui + 14)]
    s.frame(rects + logo_rects(0, -48, 3, ui + 11, ui + 15))
    s.anims = []
    return s.data()


def logo_rects(cx, top, scale, colour, shadow):
    word = [GLYPH_ROWS[ord(c) - 32] for c in "MAM2"]
    width = len(word) * 6 * scale - scale
    rects = []
    for dx, c in ((1, shadow), (0, colour)):
        x = cx - width // 2
        for g in word:
            _, body = glyph_rects(g)
            rects += [(x + gx * scale + dx, top + gy * scale + dx, gw * scale, gh * scale, c)
                      for gx, gy, gw, gh in body]
            x += 6 * scale
    return rects


def logo():
    s = Sprites()
    ui = 184
    s.frame([(-40, -4, 80, 22, ui + 3)] + logo_rects(0, -2, 2, ui + 11, ui + 15))
    return s.data()


# ---- sounds (/snd): short standard MIDI files, one track
def midi(notes, program=0, tick=120):
    track = bytearray([0, 0xC0, program])
    for note, length in notes:
        if note:
            track += bytes([0, 0x90, note, 100]) + varlen(length * tick) + bytes([0x80, note, 0])
        else:
            track += varlen(length * tick) + bytes([0x90, 60, 0])
    track += bytes([0, 0xFF, 0x2F, 0])
    return b"MThd" + struct.pack(">IHHH", 6, 0, 1, 480) + b"MTrk" + struct.pack(">I", len(track)) + track


def varlen(v):
    out = [v & 0x7F]
    while v > 0x7F:
        v >>= 7
        out.insert(0, v & 0x7F | 0x80)
    return bytes(out)


SOUNDS = [
    midi([(72, 2), (76, 2), (79, 2), (84, 6)], 56),                              # 0 the exit
    midi([(60, 2), (64, 2), (67, 2), (72, 4), (67, 2), (69, 2), (65, 2), (67, 6)] * 2, 0),  # 1 the title
    midi([(84, 1), (88, 1), (91, 2)], 10),                                        # 2 a heart
    midi([(45, 1), (40, 1)], 117),                                                # 3 a blow
    midi([(50, 1), (55, 1)], 115),                                                # 4 a parry
    midi([(36, 1), (31, 2)], 117),                                                # 5 a block struck
    midi([(55, 1), (49, 2)], 30),                                                 # 6 hurt
    midi([(40, 1)], 117),                                                         # 7 landing
    midi([(79, 1), (72, 1)], 121),                                                # 8 a shot
    midi([(76, 1), (83, 1)], 11),                                                 # 9 select
    midi([(72, 1)], 11),                                                          # 10 move
]


# ---- tiles (/tile1, /tile2): two sets each, the ground (a frame a tile type) and the marks laid over it
def tile_sets(base):
    """base: the first colour of the set as the renderer's variant 1 sees it; colours base + k follow TILES."""
    ground = Sprites()
    for t in range(16):
        r = [(-4, -4, 8, 8, base + t)]
        if t <= 8:
            r += [(-3, -2, 1, 1, base + max(t - 1, 0)), (1, 1, 1, 1, base + max(t - 1, 0))]
        elif t == 12:
            r += [(-4, 1, 8, 3, base + 16), (-4, -4, 8, 1, base + 17)]
        elif t == 15:
            r += [(-2, -4, 1, 8, base + 16), (2, -4, 1, 8, base + 16)]
        ground.frame(r)
    marks = Sprites()
    marks.frame([(-1, -3, 2, 6, base + 18), (-3, -1, 6, 2, base + 18)])                  # 0 the exit
    marks.frame([(-2, -4, 1, 8, base + 16), (-1, -4, 4, 3, base + 19)])                  # 1 a checkpoint
    marks.frame([(-3, 0, 1, 2, base + 16), (0, -1, 1, 2, base + 16), (2, 1, 1, 2, base + 16)])  # 2 grass
    ground.anims = marks.anims = []
    return [ground.data(), marks.data()]


# ---- levels (/lev1-/lev3, three levels a file, six entries a level)
TYPES = {str(h): h for h in range(9)}
TYPES.update({"#": 12, "=": 15, "~": 9, "%": 13})


def obj(kind, oid, x, y, *payload):
    """An object record at tile (x, y), placed on the tile's centre."""
    px, py = x * 8 + 4, y * 8 + 4
    return bytes([kind, oid, px & 0xFF, px >> 8, py & 0xFF, py >> 8] + [v & 0xFF for v in payload])


def zone(kind, oid, x, y, w, h, *payload):
    """A rectangle of w x h tiles from tile (x, y): the records keep its corner and size in pixels."""
    px, py = x * 8, y * 8
    return bytes([kind, oid, px & 0xFF, px >> 8, py & 0xFF, py >> 8, w * 8, h * 8] + [v & 0xFF for v in payload])


def level(rows, objects, marks=()):
    w, h = len(rows[0]), len(rows)
    assert all(len(r) == w for r in rows) and w >= 17 and h >= 15, rows
    types = bytes(TYPES[c] for r in rows for c in r)
    layer = bytearray([255] * (w * h))
    for x, y, m in marks:
        layer[y * w + x] = m
    return [bytes([w, h]), types, bytes(layer), bytes((w * h + 1) // 2), b"".join(objects), types]


def start(oid, x, y, facing=1):
    return obj(0, oid, x, y, facing)


def exit_zone(oid, x, y, w, h):
    """Type 40 kind 0 over w x h tiles from tile (x, y); a trigger must set it going."""
    return obj(40, oid, x, y, (w - 1) * 8, (h - 1) * 8, 0, 0, 0)


def teleport(oid, x, y, w, h, tx, ty):
    return obj(40, oid, x, y, (w - 1) * 8, (h - 1) * 8, 1, tx, ty)


def trigger(oid, x, y, w, h, kind, source, targets=(-1, -1), delay=1, source2=-1):
    """Type 27 over w x h tiles from tile (x, y); kind 0 fires the targets when source enters, 1 when both
    sources are gone, 2 is a checkpoint, 3 starts (targets[0] -1) or ends drifting."""
    return zone(27, oid, x, y, w, h, kind, delay, source, source2, *targets)


def reachable(rows, start, goal, links=()):
    """Whether the player can get from tile start to tile goal by walking, climbing and jumping down."""
    t = lambda x, y: TYPES[rows[y][x]] if 0 <= y < len(rows) and 0 <= x < len(rows[0]) else 12
    seen, todo = {start}, [start]
    while todo:
        x, y = todo.pop()
        here = t(x, y)
        moves = [(x + dx, y + dy) for dx, dy in ((1, 0), (-1, 0), (0, 1), (0, -1)) if t(x + dx, y + dy) <= 8
                 and abs(t(x + dx, y + dy) - here) <= 1]
        for k in (1, 2, 3):
            if t(x, y - k) <= 8 and t(x, y - k) - here == 2:
                moves.append((x, y - k))
            elif t(x, y - k) not in range(9) and t(x, y - k) != 15:
                break
        k = 1
        while t(x, y + k) in (14, 15):
            k += 1
        if t(x, y + k) - here == -2:
            moves.append((x, y + k))
        for dx in (1, -1):
            for dy, diff in ((0, -2), (-2, 2), (2, -2)):
                if t(x + 2 * dx, y + dy) - here == diff and t(x + dx, y) > 8:
                    moves.append((x + 2 * dx, y + dy))
        moves += [b for a, b in links if a == (x, y)]
        for m in moves:
            if m not in seen:
                seen.add(m)
                todo.append(m)
    return goal in seen


def bounds(oid, x, y, w, h, flags):
    """Type 86: the camera and the player are held inside w x h tiles from tile (x, y) on the sides flags names."""
    px, py, pw, ph = x * 8, y * 8, w * 8, h * 8
    return bytes([86, oid, px & 0xFF, px >> 8, py & 0xFF, py >> 8, pw & 0xFF, pw >> 8, ph & 0xFF, ph >> 8, flags])


def terraces(heights, walls, width=24, depth=3):
    """Plateaus from the bottom up, each two higher than the one below it, with a face row between them;
    walls[i] is the span of columns walled off on plateau i."""
    rows = []
    for i, h in enumerate(heights):
        lo, hi = walls[i]
        row = "#" + "".join("#" if lo <= x <= hi else str(h) for x in range(1, width - 1)) + "#"
        rows = [row] * depth + (["#" + "=" * (width - 2) + "#"] if i else []) + rows
    return ["#" * width] + rows + ["#" * width]


def block(oid, x, y, push, anim=0, link=0, hidden=False):
    """Type 12, three tiles wide; it is pushed only towards push (0 up, 1 down, 2 left, 3 right);
    anim 2 makes a cracked block that a strike breaks, and link the block that falls when it does."""
    return obj(12, oid, x, y, 8 if hidden else 0, 0, anim, link, 0, 0, push)


def trap(oid, x, y, kind, delay, mode):
    """Type 44: mode 2 strikes every delay frames, mode 1 is a gate that a trigger raises and lowers."""
    return obj(44, oid, x, y, 0, 0, kind, delay, mode)


def rock(oid, x, y, delay, link=-1, mode=1):
    """Type 13: mode 1 falls when triggered, after delay frames, and fills where it lands."""
    return obj(13, oid, x, y, 0, delay, link, mode)


def thrower(oid, x, y, kind, direction, interval, target=0, hidden=False):
    """Type 45: kind 1 or 2 sends stones across the view towards direction every interval frames;
    kind 0 is a stone that the player picks up and carries; a hidden one shows when a trigger fires it."""
    return obj(45, oid, x, y, 8 if hidden else 0, 0, kind, direction, interval, target)


def heart(oid, x, y):
    return obj(21, oid, x, y, 0)


def plate(oid, x, y, target):
    return obj(22, oid, x, y, 0, 0, 0, 0, target, 0, -1)


def sign(oid, x, y, anim, key):
    """Type 23: shown when triggered, gone once key (1 up, 2 down, 3 left, 4 right, 5 fire) is pressed."""
    return obj(23, oid, x, y, anim, key, 0)


def rope(oid, x, y, far):
    """Type 15: a post; walking into the tiles beside it rides the rope to the post far (-1: none)."""
    return obj(15, oid, x, y, 0, 0, 3, far)


def lurker(oid, x, y):
    return obj(66, oid, x, y, 0, 0, 0, 0, 0)


def soldier(oid, x, y, reach=24):
    """Type 10: patrols within reach pixels of its start, chases and strikes; one blow kills it."""
    return obj(10, oid, x, y, 0, 0, 0, -reach, -reach, 2 * reach, 2 * reach, 0)


def brute(oid, x, y, reach=24, on_death=-1, variant=0, facing=2):
    """Type 47: 60 health (100 as variant 2), parries, strikes hard; fires on_death when it dies."""
    return obj(47, oid, x, y, 0, 0, -reach, -reach, 2 * reach, 2 * reach, on_death, variant, facing)


def archer(oid, x, y, mode=0, facing=2, reach=24):
    """Type 5: mode 2 stands and shoots towards facing; otherwise it chases and strikes."""
    return obj(5, oid, x, y, 0, 0, -reach, -reach, 2 * reach, 2 * reach, mode, 0, facing)


def double(oid, x, y):
    """Type 39: the player's dark double, 300 health."""
    return obj(39, oid, x, y, 0, 0, 0, 0, 0, 0, 0, 0)


# Each stage: its map, its start, its exit (x, y, w, h), its checkpoint (x, y, w, h), the rectangle whose
# entry sets the exit going, and the objects of the later issues. Player id 1, exit 2, its trigger 3,
# the checkpoint 4; other objects from 10 on, up to 255 (a trigger reads the ids it names as signed bytes).
STAGES = [
    dict(rows=[                                                     # 1 The Gate
        "#" * 24,
    ] + ["#" + "1" * 10 + "=" + "3" * 11 + "#"] * 8 + [
        "#" * 12 + "=" * 11 + "#",
    ] + ["#" + "0" * 11 + "1" * 11 + "#"] * 2 + [
        "#" + "0" * 5 + "#" + "0" * 5 + "1" * 11 + "#",
    ] * 2 + ["#" + "0" * 11 + "1" * 11 + "#"] * 2 + [
        "#" * 24,
    ], start=(2, 11, 3), exit=(1, 1, 3, 3), check=(12, 1, 11, 8), opens=(1, 1, 10, 8),
        objects=[bounds(5, 0, 0, 24, 17, 0), trap(10, 3, 14, 0, 6, 2), trap(11, 20, 4, 0, 6, 2), heart(12, 8, 14),
                 sign(13, 4, 10, 3, 4), trigger(14, 1, 10, 3, 3, 0, 1, (13, -1))]),
    dict(rows=[                                                     # 2 Old Wall
        "#" * 24,
    ] + ["#2222222#0000000#333333#"] * 3 + [
        "#=======#0000000#======#",
    ] + ["#" + "0" * 16 + "1" * 6 + "#"] * 2 + [
        "#000" + "#" * 10 + "00" + "1" * 7 + "#",
    ] + ["#" + "0" * 15 + "1" * 7 + "#"] * 4 + ["#" + "0" * 13 + "#0" + "1" * 7 + "#"] * 3 + [
        "#" + "0" * 15 + "1" * 7 + "#",
        "#" * 24,
    ], start=(2, 1, 1), exit=(18, 1, 5, 2), check=(9, 5, 7, 2), opens=(17, 1, 6, 3),
        objects=[block(10, 6, 13, 3), block(11, 5, 9, 3, anim=2), soldier(12, 19, 11), heart(13, 21, 14),
                 soldier(14, 21, 9), trigger(15, 16, 5, 7, 11, 1, 12, (16, -1), source2=14), trap(16, 22, 14, 3, 0, 1)]),
    dict(rows=[                                                     # 3 Stone Steps
        "#" * 24,
    ] + ["#" + "4" * 16 + "=" + "6" * 5 + "#"] * 3 + [
        "#4444" + "#" * 6 + "4" * 6 + "=" + "6" * 5 + "#",
    ] + ["#" + "4" * 16 + "=" + "6" * 5 + "#"] * 4 + [
        "#" * 18 + "=" * 5 + "#",
    ] + ["#0000111122223333444455#"] * 6 + [
        "#" * 24,
    ], start=(2, 12, 3), exit=(1, 1, 3, 2), check=(18, 1, 5, 8), opens=(1, 1, 16, 8),
        objects=[brute(10, 10, 11, reach=8), rock(11, 8, 5, 3), trigger(12, 14, 1, 3, 8, 0, 1, (11, -1)),
                 heart(13, 2, 7)]),
    dict(rows=[                                                     # 4 Deep Woods
        "#" * 24,
        "#2222#00000000#22222222#",
        "#2222#00000000#22222222#",
        "#2222#000##000#22222222#",
        "#====#000##000#========#",
        "#" + "0" * 7 + "##" + "0" * 13 + "#",
        "#" + "0" * 22 + "#",
        "#000" + "#" * 8 + "0" * 11 + "#",
        "#" + "0" * 22 + "#",
        "#" + "0" * 10 + "###" + "0" * 9 + "#",
        "#" + "0" * 22 + "#",
        "#" + "1" * 6 + "##" + "1" * 14 + "#",
    ] + ["#" + "1" * 22 + "#"] * 4 + [
        "#" * 24,
    ], start=(2, 2, 1), exit=(19, 1, 4, 2), check=(14, 8, 8, 3), opens=(15, 1, 8, 3),
        objects=[thrower(10, 3, 8, 0, 0, 0), trigger(11, 10, 8, 3, 4, 0, 10, (10, 12)), trap(12, 20, 9, 3, 0, 1),
                 archer(130, 17, 12, mode=2, facing=2), thrower(14, 22, 6, 1, 2, 12), heart(15, 11, 8),
                 thrower(16, 2, 13, 0, 0, 0, hidden=True), trigger(17, 2, 12, 1, 2, 0, 1, (16, -1))]),
    dict(rows=[                                                     # 5 The Updraft: the player drifts up
        "#" * 17,
    ] + ["#" + "0" * 15 + "#"] * 8 + ["#111" + "0" * 9 + "111#"] * 6 + ["#" + "0" * 15 + "#"] * 6 +
        ["#11" + "0" * 11 + "11#"] * 6 + ["#" + "0" * 15 + "#"] * 12 + [
        "#" * 17,
    ], start=(8, 37, 0), exit=(1, 1, 15, 2), check=(1, 18, 15, 3), opens=(1, 1, 15, 8), drift=True,
        objects=[archer(10, 4, 28), archer(11, 11, 20), archer(12, 5, 12), sign(13, 8, 34, 3, 4),
                 trigger(14, 1, 35, 15, 3, 0, 1, (13, -1))]),
    dict(rows=[                                                     # 6 Dark Halls
        "#" * 24,
        "#333333#000000000000000#",
        "#333333#000000000000000#",
        "#333333#00000#######000#",
        "#======#00000#11111#000#",
        "#" + "1" * 7 + "0" * 5 + "#" + "1" * 5 + "#" + "0" * 3 + "#",
        "#" + "1" * 7 + "0" * 5 + "#" + "1" * 5 + "0" * 4 + "#",
        "#" + "1" * 7 + "#" * 6 + "1" * 5 + "0" * 4 + "#",
        "#" + "0" * 14 + "#" + "0" * 7 + "#",
        "#" + "0" * 22 + "#",
    ] + ["#" + "0" * 14 + "#" + "0" * 7 + "#"] * 2 + ["#" + "0" * 15 + "=" + "2" * 6 + "#"] * 4 + [
        "#" * 24,
    ], start=(20, 13, 2), exit=(1, 1, 3, 2), check=(8, 1, 5, 2), opens=(1, 1, 6, 3),
        objects=[block(10, 4, 10, 3), plate(11, 9, 10, 12), trap(12, 15, 9, 3, 0, 1), teleport(13, 21, 10, 1, 1, 9, 1),
                 trigger(14, 16, 8, 7, 4, 0, 1, (13, -1)), lurker(15, 11, 15), heart(16, 19, 9)]),
    dict(rows=[                                                     # 7 Rope Bridge: a chasm the rope crosses
        "#" * 24,
    ] + ["#" + "#" * 9 + "=" * 4 + "2" * 9 + "#"] * 4 + ["#" + "2" * 9 + "=" * 4 + "2" * 9 + "#"] * 4 + [
        "#" + "=" * 22 + "#",
    ] + ["#" + "0" * 9 + "=" * 4 + "0" * 9 + "#"] * 6 + [
        "#" * 24,
    ], start=(2, 12, 0), exit=(19, 1, 4, 2), check=(16, 5, 7, 4), opens=(14, 1, 9, 4), links=[((8, 6), (16, 6))],
        objects=[rope(10, 8, 6, 11), rope(11, 15, 6, -1), double(12, 20, 13), lurker(13, 6, 14), heart(14, 17, 2)]),
    dict(rows=terraces([0, 2, 4], [(1, 4), (18, 22), (1, 6)], depth=4),                     # 8 The Keep
         start=(6, 12, 3), exit=(19, 1, 4, 2), check=(1, 6, 8, 3), opens=(15, 1, 8, 3),
         objects=[trigger(10, 9, 12, 3, 2, 3, 1), trigger(11, 7, 2, 7, 2, 3, 1, (2, -1)),
                  teleport(12, 21, 13, 1, 1, 8, 7), trigger(13, 17, 11, 6, 4, 0, 1, (12, -1)),
                  brute(14, 12, 7, reach=16), heart(18, 17, 9)]),
    dict(rows=terraces([2, 4, 6, 8], [(12, 22), (1, 10), (14, 22), (1, 8)], depth=3),  # 9 The Summit
         start=(2, 14, 3), exit=(19, 1, 4, 2), check=(2, 5, 10, 3), opens=(9, 1, 14, 3),
         objects=[double(10, 16, 2), thrower(11, 22, 10, 1, 2, 10), heart(12, 20, 10), heart(13, 3, 6),
                  sign(14, 4, 13, 0, 1), trigger(15, 1, 13, 4, 3, 0, 1, (14, -1))]),
]


def stage_entries(st):
    rows = st["rows"]
    x, y, facing = st["start"]
    ex, ey, ew, eh = st["exit"]
    cx, cy, cw, ch = st["check"]
    ox, oy, ow, oh = st["opens"]
    links = st.get("links", ())
    assert st.get("drift") or reachable(rows, (x, y), (ex, ey), links), "exit out of reach"
    assert st.get("drift") or reachable(rows, (cx + cw // 2, cy + ch // 2), (ex, ey), links), "exit out of reach from the checkpoint"
    objects = [start(1, x, y, facing), exit_zone(2, ex, ey, ew, eh), trigger(3, ox, oy, ow, oh, 0, 1, (2, -1)),
               trigger(4, cx, cy, cw, ch, 2, 1)] + st.get("objects", [])
    marks = [(ex + i, ey + j, 0) for i in range(ew) for j in range(eh)]
    marks.append((cx + cw // 2, cy + ch // 2, 1))
    return level(rows, objects, marks)


def main():
    os.makedirs(OUT, exist_ok=True)
    pack("s", [texts()])
    pack("spl", [splash(), logo(), font(), palette()])
    pack("snd", SOUNDS)
    player, hud, effects, items, falling, blocks, traps = sprite_sets()
    plates, soldier, archer, lurker, brute, signs = more_sprite_sets()
    pack("spr1", [player.data()])
    pack("spr2", [hud.data(), effects.data(), items.data(), falling.data(), blocks.data(), traps.data()])
    pack("spr3", [plates.data(), soldier.data(), archer.data(), lurker.data()])
    pack("spr4", [brute.data(), signs.data()])
    pack("tile1", tile_sets(120))
    pack("tile2", tile_sets(152))
    levels = [stage_entries(st) for st in STAGES]
    for f in range(3):
        pack("lev%d" % (f + 1), [e for lv in levels[3 * f:3 * f + 3] for e in lv])


if __name__ == "__main__":
    main()
