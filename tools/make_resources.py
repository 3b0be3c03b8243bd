#!/usr/bin/env python3
"""Writes the game's resources into src/main/resources:
the game data /#, the stage files /1 and /2 (in the layouts BattleScene.loadGameData and
loadStage read), blank placeholder images /0.png ... /36.png and silent music /0.mid ... /2.mid.
Run from anywhere: python3 tools/make_resources.py"""
import os, struct, zlib

OUT = os.path.join(os.path.dirname(os.path.abspath(__file__)), "..", "src", "main", "resources")


def b(*values):
    return struct.pack(">%db" % len(values), *values)


def utf(text):
    data = text.encode("utf-8")
    return struct.pack(">H", len(data)) + data


def write(name, data):
    with open(os.path.join(OUT, name), "wb") as f:
        f.write(data)


# ---- game data /# ----
STAGES = 2
TILE_SIZE = (8, 2)       # unit sheets 0 and 1: 8 x 2 cells; enemies use cell icon, players icon + 8
ICON_SIZE = (16, 16)
SHEET_SIZE = (4, 1)      # terrain sheet 12: 4 x 1 tiles of 16x16
LEVEL_THRESHOLDS = [3, 6]
TERRAINS = [             # move cost (99: impassable), defence %, tile
    (1, 0, 0),           # grass
    (2, 20, 1),          # forest
    (3, 30, 2),          # hill
    (99, 0, 3),          # water
]
EDGE_RULES = []
# name, (icon, HP, MP, STR, DEF, MOV, attack animation), attack range by level tier, skills (id, level), status text
CLASSES = [
    ("Scouts", (0, 16, 8, 14, 4, 5, 0), (0, 0, 1), [(5, 3)],
     "Scouts run far and fast over the plains to find the enemy first. They learn to cure the sleeping once they are seasoned in battle."),
    ("Wizards", (1, 18, 30, 10, 4, 4, 2), (4, 4, 5), [(0, 1), (1, 1), (3, 1), (2, 3), (4, 5)],
     "Wizards are weak in body, but their magic hits from afar, burns whole groups of enemies at once and heals their friends. Keep them behind the knights."),
    ("Fighters", (2, 30, 0, 24, 8, 4, 0), (0, 0, 0), [],
     "Fighters hit hard at close range and know no magic."),
    ("Archers", (3, 20, 10, 18, 5, 4, 1), (2, 2, 3), [(6, 2)],
     "Archers shoot over a gap of one tile and can put an enemy to sleep."),
    ("Knights", (4, 36, 10, 22, 12, 4, 0), (0, 1, 1), [(3, 3)],
     "Knights lead the army. Their armour is thick, and they learn to heal."),
    ("Beasts", (5, 24, 0, 18, 6, 5, 0), (0, 0, 0), [],
     "Beasts of the wild rush at anyone in sight."),
    ("Dragons", (6, 50, 20, 28, 14, 4, 6), (0, 4, 4), [(0, 1), (1, 3)],
     "Dragons breathe fire on whole groups."),
    ("Clay", (7, 60, 40, 26, 16, 3, 2), (1, 4, 5), [(0, 1), (6, 1), (3, 1), (2, 2)],
     "Clay, the vengeful demon from the Core of Fantasy World. Sleep does not hold him."),
]
# type, image: 0 two frames in place, 1 two frames shaking, 2 flying between the units, 3 three frames
ANIMATIONS = [(0, 3), (2, 4), (1, 5), (3, 6), (3, 7), (0, 8), (1, 9)]
# name, (MP cost % of max MP, area 0 single / 1 2x2, effect, animation), text
# effects: 0 damage, 1 double damage, 2 heal half, 3 full heal, 5 cure, 6 sleep
SKILLS = [
    ("Fireball", (30, 0, 0, 2), "Burns one enemy."),
    ("Blaze", (50, 1, 0, 6), "Burns all in a 2x2 area."),
    ("Thunder", (80, 0, 1, 2), "Double damage on one enemy."),
    ("Heal", (60, 0, 2, 3), "Restores half of HP."),
    ("Full heal", (80, 0, 3, 3), "Restores all HP."),
    ("Cure", (20, 0, 5, 3), "Wakes a sleeping friend."),
    ("Sleep", (40, 0, 6, 4), "The enemy sleeps for 3 turns."),
]

data = b(STAGES, *TILE_SIZE) + b(*ICON_SIZE) + b(*SHEET_SIZE)
data += b(len(LEVEL_THRESHOLDS), *LEVEL_THRESHOLDS)
data += b(len(TERRAINS)) + b(*[v for t in TERRAINS for v in t])
data += b(len(EDGE_RULES)) + b(*[v for r in EDGE_RULES for v in r])
data += b(len(CLASSES)) + b"".join(utf(c[0]) for c in CLASSES)
data += b"".join(b(*c[1]) for c in CLASSES)
data += b"".join(b(*c[2]) for c in CLASSES)
for c in CLASSES:
    data += b(len(c[3]), *[s[0] for s in c[3]]) + b(*[s[1] for s in c[3]])
data += b"".join(utf(c[4]) for c in CLASSES)
data += b(len(ANIMATIONS), *[a[0] for a in ANIMATIONS]) + b(*[a[1] for a in ANIMATIONS])
data += b(len(SKILLS)) + b"".join(utf(s[0]) for s in SKILLS)
data += b"".join(b(*s[1]) for s in SKILLS) + b"".join(utf(s[2]) for s in SKILLS)
write("#", data)

# ---- stages /1 and /2 ----
# Dialog flags pick the portrait 27 + flag (0-7 the classes, 8 Clay).
# Win condition: -1 all enemies down, -2 a unit with role -3/-4 reaches the objective, N survive N turns.
# Player units: type, x, y, role (-1/-3 leader who must survive, -2/-4 the others, 0 not deployed);
# checkStageEnd stops at the first -2/-4 unit standing, so the leader comes first; saves carry the
# heroes' levels by slot, so each hero keeps its slot in every stage.
# Enemies: type, x, y, level, turn to set off, target x, target y (-1: hunt what it sees), sight range.
STAGE_FILES = [
    dict(name="Royal Plains", victory="The scouts of Clay are beaten. The Royal troops march on to the hills where Clay waits.",
         mission="Defeat all enemies. Your archer must survive.",
         dialog=[("Clay's scouts are on the plains!", 4), ("Let my magic lead the way.", 1),
                 ("We will hold them here.", 3)],
         win=-1, objective=(0, 0, 0, 0), base_level=1900,
         map=["0000110000",
              "0001110000",
              "0000100330",
              "0000000330",
              "0020000000",
              "0220001100",
              "0000001100",
              "0000000000"],
         players=[(3, 2, 3, -1), (4, 1, 3, -2), (1, 1, 4, -2)],
         enemies=[(0, 5, 3, 1, 0, -1, -1, 8), (5, 5, 4, 1, 2, 3, 6, 5)]),
    dict(name="Clay's Hill", victory="Clay flees from the hill. The Fantasy World is safe for now.",
         mission="Lead your archer to the flag on the hill. Your archer must survive.",
         dialog=[("You came far, little knight.", 8), ("Your revenge ends here, Clay!", 4)],
         win=-2, objective=(4, 0, 5, 1), base_level=1000,
         map=["0000220000",
              "0001220000",
              "0001000330",
              "0000000330",
              "0011000000",
              "0000000000"],
         players=[(3, 4, 3, -3), (4, 3, 4, -2), (1, 5, 4, -2)],
         enemies=[(7, 9, 0, 2, 3, -1, -1, 3), (6, 8, 5, 1, 5, -1, -1, 2), (2, 0, 0, 1, 5, -1, -1, 2)]),
]
for number, st in enumerate(STAGE_FILES, 1):
    rows = st["map"]
    data = utf(st["name"]) + utf(st["victory"]) + utf("") + utf(st["mission"])
    data += b(len(st["dialog"])) + b"".join(utf(d[0]) for d in st["dialog"]) + b(*[d[1] for d in st["dialog"]])
    data += b(st["win"], *st["objective"]) + struct.pack(">hh", st["base_level"], 0)
    data += b(len(rows[0]), len(rows)) + b(*[int(c) for row in rows for c in row])
    data += b(len(st["players"])) + b"".join(b(*p) for p in st["players"])
    data += b(len(st["enemies"])) + b"".join(b(*e) for e in st["enemies"])
    write(str(number), data)


# ---- blank placeholder images and silent music ----
def png(width, height):
    raw = b"".join(b"\0" + b"\0\0\0\0" * width for _ in range(height))
    def chunk(kind, body):
        return struct.pack(">I", len(body)) + kind + body + struct.pack(">I", zlib.crc32(kind + body))
    return (b"\x89PNG\r\n\x1a\n" + chunk(b"IHDR", struct.pack(">IIBBBBB", width, height, 8, 6, 0, 0, 0))
            + chunk(b"IDAT", zlib.compress(raw)) + chunk(b"IEND", b""))


sizes = {i: (16, 16) for i in range(37)}
sizes.update({0: (128, 16), 1: (128, 32), 2: (128, 128), 3: (32, 16), 4: (32, 16), 5: (32, 16), 6: (48, 16),
              7: (48, 16), 8: (32, 16), 9: (32, 16), 10: (8, 8), 12: (64, 16),
              13: (95 * 4, 8), 14: (96, 64), 15: (48, 16), 16: (32, 20), 26: (84, 15),
              36: (24, 12)})
for number, st in enumerate(STAGE_FILES):
    sizes[17 + number] = (len(st["map"][0]) * 4, len(st["map"]) * 4)
for portrait in range(27, 36):
    sizes[portrait] = (18, 18)
for index, (w, h) in sizes.items():
    write("%d.png" % index, png(w, h))
midi = b"MThd" + struct.pack(">IHHH", 6, 0, 1, 96) + b"MTrk" + struct.pack(">I", 4) + b"\x00\xff\x2f\x00"
for track in range(3):
    write("%d.mid" % track, midi)
