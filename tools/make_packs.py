#!/usr/bin/env python3
"""Writes the placeholder resource packs /1 .. /19 into src/main/resources.

Formats are those documented in GameUtils (pack, typed arrays, strings), Sprite2 (sheets, fonts)
and Sprite (tile maps); all numbers big-endian, except level entries 6 and 7, which follow the
parsers in GameCanvas (loadSegments, loadStage step 6, advanceScript): little-endian.
Run from anywhere: python3 tools/make_packs.py

Levels /11 .. /18 (level index 0 .. 7; isSpecialMode() is index 2 and 6):
  normal levels (index 0 1 3 4 5 7): 30x30 tiles of 12 px. Border = wall (layer 1 tile 1, layer 2
    id 17: blocking, bit 17 of 0xCF070000), inside = floor (tile 0, id 0). Exit pad = tiles
    (26..28, 26..28), layer 1 tile 2. Player (kind 5, id 1) at px (36, 48), bottom right is the
    exit: a trigger zone (kind 4, id 50) over the pad runs command 100 (0, 1) = trigger group 1,
    whose one script block (tick 0) is opcode 90 = command 175: level won -> results.
    Creatures (ids 10..): 0 two soldiers (6); 1 two soldiers, one raptor (18); 3 one soldier, two
    raptors (this level also draws the /9 background); 4 two dinosaurs (22); 5 one each of 6, 18,
    22; 7 two dinosaurs (22), one raptor (18). Lost: they kill the player, whose death opens the
    game-over prompt 59 (retry / main menu).
  chase levels (index 2 and 6): 215x30 tiles, walled the same way. The vehicle (kind 23, id 1,
    params[2] = 1: cameraActor) starts at px (48, 200) and runs right; no kind 5. Three kind 4 zones
    (ids 51..53, tagged params[5] = 1 so that they test the vehicle) run command 166 for stages 0, 1,
    2 at tiles 6, 72, 138: each loops the camera over 40 tiles (from tiles 16, 82, 148) a number of
    times while waves of raptors (18, index 2) or kind 42 (index 6) come (Unit.spawnEnemy) with
    obstacles; on index 6 stage 2 also starts the 70 s countdown. Three more creatures of that kind
    stand in the pooled-wave form (params[3] = 999). The exit zone (kind 4, id 50, tagged
    params[5] = 1) spans the whole height over tiles 204..213 and runs the same win script.
    Lost: the vehicle's hp reaches 0 (state 10), or on index 6 the countdown runs out; both open
    the game-over prompt 59.
  The "level content" sections near the end add to these levels, each with its own entity and
  group ids: objects (pickups, crates, barricade, switch and door, timed trigger, props, zones),
  creatures (patrol, cover, searchlight, bosses, ramming vehicle, grab), scripts (the opening
  cutscene of each level, objectives, dialogs and the other script features) and checkpoints
  (checkpoint, teleport, AI-move wait, scripted struggle).
"""
import math, os, struct, zlib

OUT = os.path.join(os.path.dirname(os.path.abspath(__file__)), "..", "src", "main", "resources")


def pack(name, entries):
    with open(os.path.join(OUT, name), "wb") as f:
        f.write(struct.pack(">i", len(entries)) + b"".join(struct.pack(">i", len(e)) + e for e in entries))


def strings(base, texts):
    return struct.pack(">ii", base, len(texts)) + b"".join(
        struct.pack(">H", len(t.encode())) + t.encode() for t in texts)


def typed(kind, values):
    if kind == 2:
        return struct.pack(">bi", 2, len(values)) + b"".join(struct.pack(">i%di" % len(r), len(r), *r) for r in values)
    return struct.pack(">bi%di" % len(values), 1, len(values), *values)


def sheet(frames, anims, palettes=(), font=None):
    """frames: {id: (ox, oy, w, h, argb[, pieces])}, unlisted ids below the top one are transparent 4x4."""
    n = max(frames) + 1
    b = struct.pack(">bh", font is not None, n)
    for i in range(n):
        f = frames.get(i, (0, 0, 4, 4, 0))
        pieces = f[5] if len(f) > 5 else ()
        b += struct.pack(">hhhhIB%dh" % len(pieces), *f[:5], len(pieces), *pieces)
    b += struct.pack(">h", len(anims))
    for a in anims:
        b += struct.pack(">h", len(a)) + b"".join(struct.pack(">hh", f, ms) for f, ms in a)
    b += struct.pack(">B%dI" % len(palettes), len(palettes), *palettes)
    return b + (struct.pack(">hhh", *font) if font else b"")


def png(size, rgb):
    chunk = lambda t, d: struct.pack(">I", len(d)) + t + d + struct.pack(">I", zlib.crc32(t + d))
    rows = (b"\0" + bytes(rgb) * size) * size
    return (b"\x89PNG\r\n\x1a\n" + chunk(b"IHDR", struct.pack(">IIBBBBB", size, size, 8, 2, 0, 0, 0))
            + chunk(b"IDAT", zlib.compress(rows)) + chunk(b"IEND", b""))


def wav(hz, ms):
    data = bytes(128 + int(10 * math.sin(2 * math.pi * hz * i / 8000)) for i in range(8 * ms))
    return (b"RIFF" + struct.pack("<I", 36 + len(data)) + b"WAVEfmt " + struct.pack("<IHHIIHH", 16, 1, 1, 8000, 8000, 1, 8)
            + b"data" + struct.pack("<I", len(data)) + data)


# ---- /2 texts: ids the GameCanvas pieces, Unit and Actor use (gamecanvas.md 3.3); the rest "Text <id>"
T = {4: "Continue", 5: "Skip", 6: "Yes", 7: "No", 8: "Menu", 9: "Enable sound?", 10: "Sound", 15: "On", 16: "Off",
     17: "More games", 19: "Press a key", 20: "Exit game?", 23: "Start a new game? Saved progress will be lost.",
     24: "Main menu", 25: "Quit to menu", 26: "Select level", 27: "New game", 29: "Extras", 30: "Extras: 1 new",
     31: "Extras: 2 new", 33: "Options", 34: "Help", 36: "About", 39: "Exit", 41: "Difficulty", 42: "Easy",
     43: "Normal", 44: "Hard", 46: "Choose difficulty", 47: "Difficulty set to %s0", 48: "Reset progress",
     49: "Vibration", 51: "Reset all progress?", 52: "Progress reset", 55: "Continue", 56: "Resume",
     57: "Restart level", 58: "Quit to main menu?", 59: "You died. Retry from the checkpoint?",
     62: "Controls", 63: "2/4/6/8 move, 5 fires, right soft key pauses.",
     64: "Goal", 65: "Complete the objectives of each level to win it.",
     66: "Weapons", 67: "Pick up weapons and ammo on the way.",
     68: "Tips", 69: "Checkpoints save your progress inside a level.",
     86: "GloftJUPK\nVersion {V}\nPlaceholder texts and art.", 89: "Placeholder title",
     113: "Tip 1: watch your health bar.", 114: "Tip 2: pick up ammo.", 115: "Tip 3: use the map to find the exit.",
     116: "Tip 4: checkpoints save progress.", 117: "Tip 5: the pause menu lists the objectives.",
     118: "Tip 6: enemies drop items.", 120: "Level complete", 121: "Warning!", 122: "Checkpoint",
     124: "Health +", 135: "New games are waiting in Extras.", 136: "Ammo +", 140: "Objectives",
     141: "New objective", 142: "Objective complete", 143: "Points", 144: "Bonuses", 145: "Enemies",
     146: "Time", 147: "Health", 148: "Restarts", 149: "Total", 161: "Count", 162: "Restart level?",
     165: "Play", 167: "Hard difficulty unlocked!", 168: "Extras"}
T.update({125 + i: "Weapon %d" % (i + 1) for i in range(7)})
T.update({i: "Level %d" % max(1, i - 152) for i in (152, 154, 155, 156, 157, 158, 159, 160)})
level = lambda n: strings(170, ["Level %d objective %d" % (n, k + 1) for k in range(4)]
                          + ["Level %d dialog line %d" % (n, k + 1) for k in range(16)])
pack("2", [strings(0, [T.get(i, "Text %d" % i) for i in range(170)]), strings(0, []), level(1),
           strings(170, ["Unused"])] + [level(n) for n in range(2, 9)])

pack("1", [b"GloftJUPK"])

# ---- /3 fonts: palettes 0 white, 1 selected yellow, 2 normal grey, 3 disabled, 4 blue, 5 highlight orange
PAL = (0xFFFFFF, 0xFFE040, 0xC0C0C0, 0x606060, 0x80C0FF, 0xFF9020, 0xFF4040, 0x40FF40)
font = lambda h: sheet({15: (0, 0, 4, 4, 0)}, [[(0, 100)]], PAL, (h, 1, 4))
pack("3", [font(12), font(11), sheet({0: (0, 0, 4, 4, 0)}, [[(0, 100)]])])

# ---- /4 UI sheets, GameCanvas.sprites[0..19]
W, GREY = 0xFFFFFFFF, 0xFF303030
generic = sheet({i: (-4, -4, 8, 8, 0xFF606060 + 0x101010 * i) for i in range(8)}, [[(i, 150), (i + 4, 150)] for i in range(4)])
logo = lambda c: sheet({0: (-50, -25, 100, 50, c), 1: (-50, -25, 100, 50, c + 0x202020)}, [[(0, 500), (1, 500)]])
ui = [generic] * 20
ui[0], ui[19] = logo(0xFFA02828), logo(0xFF2848A0)
ui[3] = sheet({0: (-80, 0, 160, 24, 0xFF506070), 1: (-60, -3, 120, 6, 0xFF404040), 2: (-60, -3, 120, 6, 0xFFE03030),
               3: (-80, 0, 160, 24, 0xFF607080), 14: (-60, 0, 120, 30, 0xFF405060)}, [[(0, 300), (3, 300)]])
ui[4] = sheet({0: (-2, -28, 4, 8, 0xFFFFFF00), 1: (-3, -29, 6, 10, 0xFFFF8000), 2: (-2, -28, 4, 8, 0xFFFF2020),
               3: (-2, -28, 4, 8, 0)}, [[(0, 100)], [(0, 150), (1, 150)], [(2, 150), (3, 150)], [(1, 100), (0, 100), (1, 100)]])
# 6: the blast (kind -4, anim 0; its frame 1 leaves the debris), the boss's hit overlay (anim 1), the debris (kind -5, anim 2)
ui[6] = sheet({**{i: (-8, -8, 16, 16, 0xFFC0C0C0 - 0x303030 * i) for i in range(4)}, 4: (-8, -4, 16, 8, 0xFF403020)},
              [[(0, 100), (1, 100)], [(i, 100) for i in range(4)], [(4, 100)]])
qte = {1: (-50, -3, 100, 6, 0xFF404040), 2: (2, -3, 48, 6, 0xFFE03030), 3: (-60, -12, 120, 24, 0xFF202020),
       4: (-50, -3, 48, 6, 0xFFE03030), 8: (14, 14, 16, 16, 0)}
for k, c in enumerate((0xFFFFFF40, 0xFF40E040, 0xFFE04040)):  # 5..7 key cursor, 9..11 key prompt: wait, hit, miss
    qte[5 + k], qte[9 + k] = (-30, 14, 16, 16, c), (14, 14, 16, 16, c | 0xFFFFFF * (k == 0))
ui[12] = sheet(qte, [[(5 + a, 200)] for a in range(3)] + [[(9 + a % 3, 150), (8, 100), (9 + a % 3, 150)] for a in range(3, 33)])
ui[15] = sheet({0: (-80, 0, 160, 122, 0xFF102040), 2: (1, -11, 10, 8, 0xFF40C040), 3: (-11, -11, 10, 8, 0xFFC04040),
                5: (-70, 0, 140, 14, 0xFF3060A0), 6: (-80, 4, 160, 18, 0xFF203060), 7: (-11, -11, 10, 8, 0xFFE0C040)},
               [[(0, 100)]])
hud = {0: (0, 0, 66, 20, 0xFF101820), 3: (2, 2, 10, 10, 0xFF4080FF), 78: (2, 2, 10, 10, 0xFF40C060),
       4: (14, 4, 48, 4, 0xFF500000), 5: (14, 4, 48, 4, 0xFFE02020), 6: (62, 3, 2, 6, 0xFFC0C0C0),
       22: (-6, 12, 48, 3, GREY), 24: (-6, 12, 48, 3, GREY), 56: (-6, 12, 48, 3, GREY), 27: (-6, 12, 48, 3, 0xFFFFE040),
       28: (-6, 12, 48, 3, 0xFF40E0E0), 55: (-6, 12, 48, 3, 0xFFFF9020), 25: (44, 11, 4, 5, 0xFFFFA000),
       14: (-167, 11, 4, 5, 0xFFFFA000), 26: (0, 0, 6, 6, 0xFFC0C040), 42: (0, -10, 8, 8, 0xFFFF4040),
       60: (-6, -6, 12, 12, 0xFF40C040), 57: (-1, -2, 2, 6, 0xFFFFFF00), 58: (-1, -2, 2, 6, W),
       47: (0, 0, 1, 8, 0xFF8090A0), 48: (-1, 0, 1, 8, 0xFF8090A0), 49: (-50, 0, 8, 1, 0xFF8090A0),
       50: (-50, -1, 8, 1, 0xFF8090A0), 51: (0, 0, 2, 2, W), 52: (-2, 0, 2, 2, W), 53: (0, -2, 2, 2, W),
       54: (-2, -2, 2, 2, W), 59: (0, 12, 3, 3, W), 61: (-8, -8, 16, 16, 0xFF808080), 62: (-8, -8, 16, 16, 0xFF40C040),
       63: (-6, -6, 5, 5, W), 64: (-6, -6, 5, 5, 0), 65: (-8, -8, 16, 16, 0xFFFF9020), 72: (-10, -32, 20, 3, GREY),
       73: (-10, -32, 20, 3, 0), 79: (0, -3, 5, 6, W), 80: (-5, -3, 5, 6, W), 81: (-4, -2, 8, 4, W), 82: (-4, -2, 8, 4, W)}
hud.update({74 + i: (-2, -2, 4, 4, 0xFFFFFF80) for i in range(4)})
ui[16] = sheet(hud, [[(59, 100), (66, 100)]] * 2 + [[(61, 150)], [(62, 150)], [(63, 150), (64, 150)], [(61, 150)],
                                                    [(65, 150)], [(61, 150)]])
ui[17] = sheet({0: (0, -100, 176, 188, 0xFF283C50)}, [[(0, 100)]])
pack("4", ui)

pack("5", [png(8, (255, 160, 0)), png(16, (255, 160, 0)), png(24, (255, 160, 0))])

# ---- /10: attackScale, defense scale, damage % by difficulty; drop chances {health, ammo} per difficulty
pack("10", [typed(1, [100, 100, 100]), typed(1, [100, 100, 100]), typed(1, [30, 40, 50]),
            typed(2, [[10, 10], [8, 8], [5, 5]])])

# ---- /19: 35 sounds (0..4 level music, 5 menu music, 6 jingle, 7.. effects), 35 = unused, 36 = priorities
pack("19", [wav(220 + 20 * i, 200 if i < 7 else 80) for i in range(35)] + [b"\0", bytes([1] * 6 + [2] + [0] * 28)])


# ---- /6 tilesets (hudXs picks entry 0, 1 or 2): frame i = tile i of layer 1; 0 floor, 1 wall, 2 exit pad,
# then the terrain's tiles (TILE, below)
TILE = {"obstacle": 3, "gap": 4, "stairs": 5, "upper": 6, "cover": 7, "roof": 8}
TILE_ARGB = {3: 0xFF906030, 4: 0xFF000000, 5: 0xFFA0A0C0, 6: 0xFF303848, 7: 0xFF607040, 8: 0xFF205020}
tileset = lambda floor, wall: sheet({0: (0, 0, 12, 12, floor), 1: (0, 0, 12, 12, wall), 2: (0, 0, 12, 12, 0xFF30A040),
                                     **{t: (0, 0, 12, 12, c) for t, c in TILE_ARGB.items()}}, [[(0, 100)]])
pack("6", [tileset(0xFF202428, 0xFF808080), tileset(0xFF20281C, 0xFF707868), tileset(0xFF282018, 0xFF887868)])


# ---- entity sheets. Every animation is frames 0, 1, 2 at 100 ms; frame 1 carries one piece, which
# makes it the hit frame (Entity.isAttackFrame) and gives Unit.sumLayerValues a non-zero value.
def shade(argb, d):
    return argb & 0xFF000000 | sum(max(0, min(255, (argb >> k & 255) + d)) << k for k in (0, 8, 16))


def entity_sheet(w, h, argb, anims, centred=False, extra=None, over=None):
    oy = -h // 2 if centred else -h
    frames = {0: (-w // 2, oy, w, h, argb), 1: (-w // 2, oy, w, h, shade(argb, 32), (1,)),
              2: (-w // 2, oy, w, h, shade(argb, -16))}
    frames.update(extra or {})
    return sheet(frames, [(over or {}).get(a, [(0, 100), (1, 100), (2, 100)]) for a in range(anims)])


# /7: 35 sheets (Entity.spriteCache, startAnim 0..34), 64 animations each: ids by mappedAnimation
# (stateMap, up to 56), kind 23's raw ids 0..4 and hit sprite 17, drops (kind 12, animBase 29..37,
# +1), effects 2..8. 0 effects and drops, 3 icons (anims 0..12 arrow, 11 and 35 cursor, 15 and 18
# panel, 24 aim cursor of kind 0; frames 37, 65, 72, 73 drawn directly), 11 vehicle (kind 23).
ICONS = {37: (-8, -8, 16, 16, 0xFF40C040), 65: (-4, -4, 8, 8, 0xFFFFFF40), 72: (-4, -4, 8, 8, 0xFF40E040),
         73: (-4, -4, 8, 8, 0xFF808080)}
S7 = [entity_sheet(16, 16, 0xFF606060 + 0x040404 * i, 64) for i in range(35)]
# The player (kind 5) reads sheet 0 too: Unit.planPath spreads a dash (state 145) over the piece value of
# frame 84 + facing (84 up, 85 sideways, 86 down), here 3 updates.
S7[0] = entity_sheet(8, 8, 0xFFE0E0A0, 64, True, {84 + d: (-4, -4, 8, 8, 0xFFE0E0A0, (3,)) for d in range(3)})
S7[3] = entity_sheet(8, 8, 0xFFC0C0C0, 64, True, ICONS)
S7[11] = entity_sheet(32, 32, 0xFF4060A0, 64, True)
# The chase boss (kind 36, sheet 12): its thrown obstacle (Unit.playDeathAnim) leaves when anim 7 ends on
# frame index 7, so that last frame lasts no time and the animation ends in the tick that reaches it.
S7[12] = entity_sheet(16, 16, 0xFF909090, 64, over={7: [(0, 100), (1, 100), (2, 100)] * 2 + [(0, 100), (2, 0)]})
pack("7", S7)

# /8: 6 sheets (Entity.sharedSprites, moveType 2): 0 player (kind 5), 2 raptor (18), 3 dinosaur (22),
# 4 soldier (6), 5 kind 42; 1 unused. 176 animations: the units play base + direction (0..4), the
# highest base being 166 (Unit.think, moveByStep).
S8 = [entity_sheet(16, 16, c, 176) for c in (0xFF3060E0, 0xFF606060, 0xFFD08020, 0xFF904020, 0xFF607030, 0xFF8040A0)]
# The raptor's leap (anims 45..49 by direction) lasts the six updates in which Unit.think moves it a
# sixth of the gap each (plus one), each a hit frame: the update that lands it on the player's cell tests the grab.
S8[2] = entity_sheet(16, 16, 0xFFD08020, 176, over={45 + d: [(1, 62)] * 7 for d in range(5)})
pack("8", S8)

# /9: the background of level index 3 (enabledMods): frame 0's colour fills the screen.
pack("9", [sheet({0: (0, 0, 176, 208, 0xFF183020)}, [[(0, 100)]])])


# ---- levels /11 .. /18
def le(*words):
    return struct.pack("<%dh" % len(words), *words)


def record(kind, ident, x, y, extras):
    """An entity record: {type, id, x px, y px, extraCount, extra...} (GameCanvas.loadSegments)."""
    return le(kind, ident, x, y, len(extras), *extras)


def player(x, y):
    # array[5] [6] unread; [7] animBase, [8] > 0 not passive, [9] draw order, [10] 1 = activate and
    # select, [11] hp, [12] weapon (Unit.routeTable row 1), [13] params[1], [14] character side 0.
    return record(5, 1, x, y, [0, 0, 0, 1, 0, 1, 1000, 1, 0, 0])


def creature(kind, ident, x, y, hp, weapon, carrier=0, leader=0, group=0):
    # Kinds 6, 18, 22 read array[5..23]: [5] flags, [7] animBase, [8] not passive, [9] draw order,
    # [10] 1 = active (initBlock), [11] hp, [12] weapon stats row (soldier), [13] behaviour flag
    # digits, [14] carrier id, [15] leader id, [16] params[6], [17] params[8] -1 = no route,
    # [18] direction, [19] speed in 1/10 px (params[9] = (v << 8) / 10), [21] sight range (<< 12 fixed),
    # [23] forced target id (0 = the player).
    return record(kind, ident, x, y, [0, 0, 0, 1, 0, 1, hp, weapon, 0, carrier, leader, group, -1, 4, 8, 0, 14, 0, 0])


def wave_creature(kind, ident, x, y):
    # The records Unit.spawnEnemy builds for the chase waves (params[3] = 999: no AI, drifts).
    if kind == 18:
        return record(18, ident, x, y, [1, 0, 1, 1, 0, 1, 20, 0, 999, 0, 0, 0, -1, 2, 8, 0, 14, 1, 0])
    return record(42, ident, x, y, [1, 0, 1, 10, 1, 40])  # [5] flags [6] anim [7] [8] [9] active [10] hp


def vehicle(x, y):
    # Kind 23 reads array[5..13]: [5] flags, [6] animBase, [7] not passive, [8] draw order,
    # [9] load slot, [10] 1 = camera actor, [11..13] speed, ramp, top speed in 1/100 px.
    return record(23, 1, x, y, [0, 0, 1, 0, 0, 1, 100, 10, 300])


WIN_GROUP = 1


def zone(ident, x, y, w, h, cmd, cx=0, a=-1, hh=-1, ztype=1, tag=0, last=-1):
    # Kind 4 copies array[4] = 16 words into params[0..15]: [1] zone type (1 fires on entry), [2] [3]
    # size px, [4] attrs (bit 0 on), [5] tag entity tested instead of the player (0 none), [6] delay
    # 0, [7..10] the command and its x, a, h (GameCanvas.runCommand), [12] anchor (set to -20),
    # [15] the command's fifth argument.
    return record(4, ident, x, y, [0, ztype, w, h, 1, tag, 0, cmd, cx, a, hh, 0, 0, 0, 0, last])


def exit_zone(x, y, w, h, tag=0):
    # command 100 (0 = run trigger group, WIN_GROUP)
    return zone(50, x, y, w, h, 100, 0, WIN_GROUP, tag=tag)


def op(code, *words):
    """A script op with little-endian 16-bit arguments; ops with byte arguments pass bytes()."""
    return bytes([code]) + b"".join(w if isinstance(w, bytes) else le(w) for w in words)


def entry(blocks, track=0, flags=0, entity=None):
    """A script entry (GameCanvas step 6, startEntry, advanceScript): track type 0 plain, 1 camera,
    2 actor, 3 NPC (these two name their entity), flags bit 0 glide, bit 1 loop; blocks are
    (tick, [ops]) with strictly rising ticks."""
    return (bytes([track, flags]) + (le(entity) if track in (2, 3) else b"") + le(len(blocks))
            + b"".join(le(t) + bytes([len(ops)]) + b"".join(ops) for t, ops in blocks))


def script(groups):
    # u8 group count, per group {LE16 trigger id, u8 entry count}, then the entries in group order.
    ids = sorted(groups)
    return (bytes([len(ids)]) + b"".join(le(g) + bytes([len(groups[g])]) for g in ids)
            + b"".join(e for g in ids for e in groups[g]))


def level(n, w, h, exit_tiles, entities):
    vis, coll = bytearray(w * h), bytearray(w * h)
    for ty in range(h):
        for tx in range(w):
            if tx in (0, w - 1) or ty in (0, h - 1) or any(
                    x0 <= tx <= x1 and y0 <= ty <= y1 for x0, y0, x1, y1 in WALLS[n]):
                vis[ty * w + tx], coll[ty * w + tx] = 1, 17
            elif exit_tiles[0] <= tx <= exit_tiles[2] and exit_tiles[1] <= ty <= exit_tiles[3]:
                vis[ty * w + tx] = 2
    for x0, y0, x1, y1, code, tile in TERRAIN[n]:
        for ty in range(y0, y1 + 1):
            for tx in range(x0, x1 + 1):
                vis[ty * w + tx], coll[ty * w + tx] = TILE[tile], code
    header = struct.pack(">hh", w, h)
    return [header, bytes(vis), bytes(w * h), header, bytes(coll), b"", b"".join(entities + EXTRA[n]),
            script(GROUPS[n])]


def normal_level(n, creatures):
    return level(n, 30, 30, (26, 26, 28, 28), [player(36, 48), *creatures, exit_zone(312, 312, 35, 35)])


def chase_start(x, loop_x, loops, loop_len, stage):
    # A kind 4 zone over the whole height, tagged to the vehicle (id 1), that runs command 166 once:
    # the wave loop. The camera runs from tile loop_x to loop_x + loop_len and jumps back, loops
    # times (Unit.escapeX); waves (Unit.spawnEnemy) come while it lasts; stage = HUD marker
    # (Unit.queueTimer, from params[15], the fourth argument) and index 6 stage 2 starts the 70 s countdown.
    return record(4, 51 + stage, x, 12, [0, 1, 48, 335, 1, 1, 0, 166, loop_x, loops, loop_len, 0, 0, 0, 0, stage])


# per stage: (zone tile, loop tile, loops, loop tiles); index 6 stage 2 runs under the 70 s countdown.
# A loop starts 10 tiles past its zone (the jump back may put the vehicle up to ~36 px left of the
# loop start, which must not re-enter the zone), and the next zone lies a screen past the loop end.
CHASE_LOOPS = {2: [(6, 16, 4, 40), (72, 82, 4, 40), (138, 148, 4, 40)],
               6: [(6, 16, 4, 40), (72, 82, 4, 40), (138, 148, 20, 40)]}


def chase_level(kind, index):
    return level(index, 215, 30, (206, 1, 208, 28), [vehicle(48, 200), *[chase_start(z * 12, *c, stage)
                                                                  for stage, (z, *c) in enumerate(CHASE_LOOPS[index])],
                                             *[wave_creature(kind, 10 + i, 600 + 400 * i, 150 + 40 * i)
                                               for i in range(3)],
                                             exit_zone(2448, 12, 120, 335, 1)])  # wide: a dash moves far per tick


S, R, D = 6, 18, 22
soldier = lambda i, x, y: creature(S, i, x, y, 30, 1)
dino = lambda k, i, x, y: creature(k, i, x, y, 20, 0)
# ---- level content: every level index has its win group; the sections below add entity records
# (EXTRA), interior wall rectangles in tiles (WALLS: x0, y0, x1, y1, blocking like the border) and
# trigger groups (GROUPS: id -> script entries) to the levels.
EXTRA = {n: [] for n in range(8)}
WALLS = {n: [] for n in range(8)}
# Terrain rectangles in tiles, stamped over the walls: (x0, y0, x1, y1, collision id, TILE name). The
# collision layer's id is read as code id & 31 in a band of 32 (GameCanvas.getTile, hasTileBit, tileMatches).
TERRAIN = {n: [] for n in range(8)}
GROUPS = {n: {WIN_GROUP: [entry([(0, [op(90)])])]} for n in range(8)}  # opcode 90 = command 175: level won

# ---- level content: objects
# Records (Unit.applyParams) along the way from the start (36, 48) to the exit pad; group ids 10..19.
pickup = lambda i, x, y, item, amount: record(12, i, x, y, [0, 30, 1, 1, amount, item, 0])  # [9] amount [10] item
crate = lambda i, x, y: record(27, i, x, y, [0, 4, 1, 1, 1, 0, 0, 101, 0])  # sheet 4, open anims 1, 2; drop roll 101: health
barricade = lambda i, x, y, axis=0, hp=10: record(8, i, x, y, [0, 0, hp, 0, 4, 1, 0, axis, 1, 0, 0, 4])  # hp, breakable, [12] axis, sheet 4
# [6] 0 one use (1 reusable), [7] [8] size px, [9] mode 0 (press 5 inside), [11]/[12] group/kind 1 (background), [13]/[14] the other use
switch = lambda i, x, y, g1, g2: record(21, i, x, y, [0, 0, 24, 36, 0, 0, g1, 1, g2, 1, 0, 0, 0])
# [6] [7] bar size px, [8] seconds, [11] group, [12] kind 1 (background), [13] no linked entity
timer = lambda i, x, y, sec, g: record(29, i, x, y, [0, 40, 8, sec, 0, 0, g, 1, 0, 0])
door = lambda i, x, y, w, h: zone(i, x, y, w, h, 0, ztype=0)  # closed by command 11, opened by 12
prop = lambda kind, i, x, y: record(kind, i, x, y, {16: [0, 5, 1, 0], 20: [0, 0, 1, 0, 0, 0, 0], 28: [0, 9, 6, 1, 0, 0, 0],
                                                   31: [0, 0, 1, 0] + [0] * 8, 32: [0, 0, 1, 0, 0], 33: [0, 0, 1, 0],
                                                   43: [0, 0, 1, 0, 0, 0, 0, 8, 8, 0, 0], -6: []}[kind])
EXTRA[0] += [pickup(100, 72, 48, 2, 10), pickup(101, 96, 48, 98, 20), pickup(102, 120, 48, 99, 0),
             pickup(103, 144, 48, 100, 0), crate(104, 186, 54), prop(16, 105, 60, 90), prop(20, 106, 96, 90)]
# Level 1: grenades (item 6) by the start and a barricade on the way right; its stamped tiles keep the
# player's melee box off its own, so a grenade breaks it (# aims, arrows move the aim, 5 throws; the
# blast reaches 58 px). On the way, a one-use switch (press 5 inside) opens (group 10: command 12) the
# door in the gap of a short wall (tiles 22..23, gap rows 3..5); the door is closed at load.
WALLS[1] += [(22, 1, 23, 2), (22, 6, 23, 9)]
EXTRA[1] += [pickup(111, 72, 48, 6, 2), barricade(110, 150, 48), switch(112, 236, 36, 10, 10), prop(28, 113, 248, 60), door(114, 264, 36, 23, 35),
             prop(32, 115, 60, 90)]
GROUPS[1][10] = [entry([(0, [op(38, 12, 114)])])]  # command 12: door open
# Level 3: a 20 s timed trigger by the start sets off an explosion (command 135) by the exit (group 12);
# a use zone (type 2, press 5) gives health (command 133); the marker (43) rides above the player.
EXTRA[3] += [timer(120, 60, 20, 20, 12), zone(121, 96, 36, 24, 24, 133, 1, 99, -1, ztype=2), prop(43, 122, 36, 48),
             prop(-6, 123, 150, 60), zone(124, 0, 0, 360, 360, 0, 1, 1, 1, ztype=8)]  # camera kept inside the map
GROUPS[3][12] = [entry([(0, [op(78, 0, 300, 250), op(80, 4, 10)])])]
# Level 4: a damage zone (type 9, 2 hp a frame) across the way; a creatures' barrier (type 12) around the exit.
EXTRA[4] += [zone(130, 150, 12, 12, 120, 0, 2, ztype=9), zone(131, 300, 300, 48, 48, 0, ztype=12), prop(16, 132, 60, 90)]
# Level 5: two guards of group 13: when both are down (GameCanvas.showNotice) group 13 gives health.
EXTRA[5] += [creature(S, 140, 150, 60, 30, 1, group=13),
             creature(S, 141, 170, 90, 30, 1, group=13),
             pickup(142, 72, 48, 98, 20)]
GROUPS[5][13] = [entry([(0, [op(63, 133, 1, 99, -1)])])]
EXTRA[7] += [pickup(150, 72, 48, 99, 0), crate(151, 120, 54)]
# Chase level 2: the vehicle collides with props 31 and 33 on its row.
EXTRA[2] += [prop(31, 160, 900, 200), prop(33, 161, 1500, 200)]

# ---- level content: creatures
# A kind 42 creature below the player's start in level 0: on contact it grabs (the struggle, mode 13).
EXTRA[0].append(record(42, 200, 36, 100, [0, 0, 1, 0, 1, 40]))
# Level 1: soldier 201 walks the route of node 220 (kind 10: [6..9] stop ids, [10..17] code/wait
# pairs, code = action * 8 + direction, wait in frames) between nodes 220 and 221 until it sees the
# player; soldier 202 falls back to its cover point 222 (kind 9, the soldier's [14] carrier id).
route = lambda i, x, y, stops, pairs: record(10, i, x, y, [0] + stops + pairs)
EXTRA[1] += [route(220, 60, 200, [220, 221, 0, 0], [10, 40, 14, 40, 0, 0, 0, 0]), route(221, 200, 200, [0] * 4, [0] * 8),
             creature(S, 201, 60, 200, 30, 1, leader=220),
             record(9, 222, 300, 60, [0, 0, 0]), creature(S, 202, 260, 100, 30, 1, carrier=222)]
# Level 5: a searchlight (kind 40) sweeping along x over the soldier's row: [9] axis 0, [10] range px,
# [11] wait ticks, [12..14] angles from, to, step, [15] move step px; what its beam meets is hit.
EXTRA[5].append(record(40, 230, 150, 80, [0, 0, 1, 0, 0, 60, 20, 60, 120, 4, 2, 0]))
# Level 4: a charging vehicle (kind 23, [10] = 0): once the player is to its right it rams.
EXTRA[4].append(record(23, 240, 30, 320, [0, 0, 1, 0, 0, 0, 100, 10, 300]))
# Chase level 2: the boss (kind 36, [10] sheet) enters by command 167 between the third stage zone and its loop (escapeX > 0 there; a = 2: it
# alternates thrown obstacles and aimed shots). Zone 261 runs group 20: event 26 turns the boss to direction 2 (right), then command 167's
# x = 10 gives it 10 px a tick that way, to which its own markerX adds (2-3 px, the vehicle's 8 as it attacks): about the pace of the vehicle and its dashes.
EXTRA[2] += [record(36, 260, 2000, 150, [0, 0, 1, 0, 0, 12]), zone(261, 1706, 12, 16, 335, 100, 0, 20, tag=1)]
GROUPS[2][20] = [entry([(0, [op(35, 260, 26, 2), op(39, 167, 10, 2)])])]

# ---- level content: scripts
# Every level opens with a cutscene (group 30) that zone 300 at the start runs (command 100, x = 0;
# the "Skip" soft key ends it): camera moves (62, 12, 11, 14), an actor track (prop 301 walks out and
# back; in the chase levels the camera and one dialog only), dialogs (89), a sound (65), and an NPC track
# on zone 300 that hides and switches it off (43 and 35, hide below), so it does not fire again, nor after
# a retry. The normal levels add objectives 1000 and 1001 there and complete them at two bands across the
# map on the way to the exit (zones 302 and 303, groups 31 and 32), which also hide and switch off
# themselves. The other features: 0 arrow (88), 1 shake (80), 3 dark level (103), 4 cutscene with
# explosion (78) and full-screen message (102), 5 fade (75) and item given (133 through 63), 7 yes/no
# dialog and an NPC track moving prop 304 (41..44).
HIDE = struct.pack("<I", 0x800000)


def dialog(text, arg=0, key=0, timer=0):
    # op 89: 6 bytes, text, 0, arg (1 yes/no), key (100 any, k: key 6 + k, 0 closes on the timer in
    # frames), timer, 0, b63, icon entity (0 none), side
    return op(89, bytes(6), text, bytes([0, arg, key]), timer, bytes(2), 0, bytes(1))


def hide(ident):
    # hidden (43: removed), the zone is not updated; switched off (35: event 12, alive = false), a checkpoint
    # leaves it out of its snapshot and a retry gives it kind -1 (GameCanvas.restoreState)
    return entry([(0, [op(43, HIDE), op(35, ident, 12, 0)])], 3, 0, ident)


def band(n, ident, y, group, cx, *entries):
    # a zone across the whole map width that the player crosses on the way down to the exit
    EXTRA[n].append(zone(ident, 12, y, 336, 24, 100, cx, group))
    GROUPS[n][group] = [hide(ident), *entries]


OPENING_EXTRA = {0: [(2, [op(88, 330, 330)])], 3: [(2, [op(103, b"\1")])],
                 7: [(20, [dialog(1006, 1, 5)])]}
for n in range(8):
    chase = n in CHASE_LOOPS
    x, y = (48, 200) if chase else (36, 48)
    # chase: over the first wave zone, as the vehicle drives on (51 fires first: entities update sorted by y)
    EXTRA[n].append(zone(300, 72, 100, 48, 200, 100, 0, 30, tag=1) if chase else zone(300, 12, 24, 48, 48, 100, 0, 30))
    GROUPS[n][30] = [entry([(0, [op(62, 1)]), (15, [op(62, 1)]), (30, [op(62, 1)])] if chase else
                           [(0, [op(62, 1)]), (15, [op(12, 200, 130)]), (30, [op(11, 0, 0)]), (45, [op(14)])], 1, 1),
                     # the chase levels: one timed dialog, as the vehicle drives on meanwhile
                     entry([(1, [op(65, 20 + n), dialog(1004, timer=30)])] if chase else
                           sorted([(1, [dialog(1004, timer=40)]), (8, [op(65, 20 + n), dialog(1005, key=100)]),
                                   (16, [op(104, 1000)]), (17, [op(104, 1001)])] + OPENING_EXTRA.get(n, []))),
                     hide(300)]
    if not chase:
        EXTRA[n].append(prop(16, 301, x + 40, y))
        GROUPS[n][30].append(entry([(0, []), (15, [op(21, x + 100, y)]), (30, [op(21, x + 40, y)])], 2, 1, 301))
        band(n, 302, 200, 31, 0 if n in (4, 5) else 1, entry([(0, [op(105, 1000)])]))  # 4, 5: cutscenes
        band(n, 303, 264, 32, 1, entry([(0, [op(105, 1001)])]))
GROUPS[0][32][1] = entry([(0, [op(105, 1001), op(88, -1, -1)])])
GROUPS[1][31][1] = entry([(0, [op(105, 1000), op(80, 4, 15)])])
GROUPS[4][31][1:] = [entry([(0, [op(62, 1)]), (10, [op(12, 300, 80)]), (30, [op(14)])], 1, 1),
                     entry([(10, [op(78, 0, 300, 80)]), (20, [op(102, 1007)]), (25, [op(105, 1000)])])]
GROUPS[5][31][1] = entry([(0, [op(75, 0, 1)]), (5, [op(63, 133, 30, 2, -1)]), (10, [op(105, 1000)])])
EXTRA[7].append(prop(16, 304, 80, 80))
GROUPS[7][30].append(entry([(0, [op(42, b"\2")]), (10, [op(41, 20, 0)]), (20, [op(43, HIDE)]),
                           (30, [op(44, HIDE)]), (40, [op(41, -20, 0)])], 3, 0, 304))

# ---- level content: checkpoints, respawn, AI moves, struggles
# Every normal level: a checkpoint zone (command 136: the zone itself, id 400, is the respawn point)
# a little right of the start. Level 0: a damage zone (type 9, 1000 hp a hit) below the way past it.
for n in (0, 1, 3, 4, 5, 7):
    EXTRA[n].append(zone(400, 84, 12, 24, 84, 136, 400))
EXTRA[0].append(zone(401, 120, 100, 48, 36, 0, 1000, ztype=9))
# Level 1: a zone teleports the player (command 170: fade, to marker 403 facing 4, fade back); the
# marker is a zone that fires only on event 10.
EXTRA[1] += [zone(402, 12, 300, 48, 48, 170, 0, 403, 4), zone(403, 200, 60, 1, 1, 0, ztype=6)]
# Level 3: a cutscene zone (group 40) walks the player to marker 405 (command 122) and waits for the
# arrival (command 123, mode 7).
EXTRA[3] += [zone(404, 12, 300, 48, 48, 100, 0, 40), zone(405, 120, 200, 1, 1, 0, ztype=6)]
GROUPS[3][40] = [entry([(0, [op(68, 0, 405), op(37, 123)]), (10, [])])]
# Level 4: a type-30 opponent (id 406) and a zone starting the struggle (command 161): success runs
# group 41 (the opponent hides: command 21), failure group 42 (explosion and shake at the zone).
EXTRA[4] += [record(30, 406, 60, 330, [0, 0, 1, 0, 100, 0, 0, 0, 20]),
             zone(407, 12, 300, 30, 48, 161, 41, 42)]
GROUPS[4][41] = [entry([(0, [op(38, 21, 406)])])]
GROUPS[4][42] = [entry([(0, [op(78, 0, 30, 320), op(80, 5, 10)])])]

# ---- level content: terrain
# Level 7: areas, stairs, a jump obstacle and gaps.
# Right of the start, stairs (19: walking right climbs) lead from the floor (code 0) up onto a raised
# area (code 1, tiles 7..13, rows 1..5) that the floor right of it does not enter; the fence (16) one
# tile thick along its foot (row 6) is jumped walking down, to the floor (code 1 to 0; not back up).
# Right of the landing a gap (18, tiles 14..15, rows 6..13) that neither the player nor dinosaur 10 crosses.
TERRAIN[7] += [(6, 1, 6, 6, 19, "stairs"), (7, 1, 13, 5, 1, "upper"), (7, 6, 13, 6, 16, "obstacle"),
               (14, 6, 15, 13, 18, "gap")]


# Level 1: cover at the barricade, vault, dash between cover tiles, a soldier's cover, a pit.
# Barricade 116 below the start (box px 28..44 x 92..108: tiles 2..3 x 7..9, stamped 49) is crossed
# vertically (axis 1): it stamps cover (band 64) on row 6 above it and row 10 below it, cols 2..3.
# Walking down from the start (col 3) stands in its cover (state 133), where shots at the player hit
# the barricade (hp 10000); holding down vaults it (138) to row 10, where soldier 204 stands facing
# away: the landing hits it. A cover tile (id 64) at (5, 6), two tiles right of the barricade's cover
# across a plain tile: pressing right in cover dashes there (145), short of checkpoint zone 400.
# Soldier 203 (carrier 116; left of the way down, facing down) sees the player reach the cover row
# and takes cover beside the barricade on the side away from the player: row 10, by soldier 204.
EXTRA[1] += [barricade(116, 36, 108, axis=1, hp=10000), creature(S, 203, 18, 71, 30, 1, carrier=116),
             creature(S, 204, 42, 140, 30, 1)]
TERRAIN[1] += [(5, 6, 5, 6, 64, "cover")]
# A pit (18, tiles 6..7, rows 8..9) below the grenades, off the way: a grenade blast over it leaves no debris
# (Unit case -4), one on the floor does.
TERRAIN[1] += [(6, 8, 7, 9, 18, "gap")]


# Level 0: an overlay patch (band 96) drawn over the actors: a roof over the walk right (the health pickup under it),
# floor code 0 underneath (id 96), so the player walks on under it.
TERRAIN[0].append((9, 2, 11, 6, 96, "roof"))


# ---- level content: promotion
EXTRA[0].append(zone(190, 60, 300, 24, 24, 115))  # off the path to the exit: command 115, the promotion screen

LEVELS = [normal_level(0, [soldier(10, 200, 120), soldier(11, 120, 260)]),
          normal_level(1, [soldier(10, 200, 120), soldier(11, 120, 260), dino(R, 12, 250, 220)]),
          chase_level(R, 2),
          normal_level(3, [soldier(10, 200, 120), dino(R, 11, 120, 260), dino(R, 12, 250, 220)]),
          normal_level(4, [dino(D, 10, 200, 120), dino(D, 11, 120, 260)]),
          normal_level(5, [soldier(10, 200, 120), dino(R, 11, 120, 260), dino(D, 12, 250, 220)]),
          chase_level(42, 6),
          normal_level(7, [dino(D, 10, 200, 120), dino(D, 11, 120, 260), dino(R, 12, 250, 220)])]
for n, entries in enumerate(LEVELS):
    pack(str(11 + n), entries)
