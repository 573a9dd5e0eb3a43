#!/usr/bin/env python3
"""Makes the game's resource packs src/main/resources/1 .. 12 (classpath "/1" .. "/12").

Run from the project root:  python3 tools/make_packs.py

Pack file: u16 chunk count, u32 offset[count + 1] (from the end of that table), then the chunks.
Numbers the game reads through MathUtil are big-endian; sprite blobs (SpriteSheet.load) are
little-endian. The content is placeholder data in its plainest working form: plain boxes for art,
plain single-colour PNGs, short English strings, three small tracks, four cars.
  /1 text metrics, upgrade table, spare   /2 tracks 0-2 (events + body)   /3 splash   /4 backdrops 0-2,
  icon, credits image   /5 title   /6 language names, menu strings   /7 race strings
  /8 race sprite layers 0-12   /9 font   /10 sounds 0-8   /11 menu sprite sheets 0-9   /12 cars 0-3, police
"""
import os, struct, zlib

OUT = os.path.join('src', 'main', 'resources')
be = lambda fmt, *v: struct.pack('>' + fmt, *v)


def pack(chunks):
    offs, pos = [], 0
    for c in chunks:
        offs.append(pos)
        pos += len(c)
    return be('H', len(chunks)) + be('%dI' % (len(chunks) + 1), *(offs + [pos])) + b''.join(chunks)


def strings(table):  # one language
    if isinstance(table, dict):
        table = [table.get(i, '') for i in range(max(table) + 1)]
    out = be('BH', 1, len(table))
    for s in table:
        out += be('H', len(s.encode())) + s.encode()
    return out


def png(w, h, rgb):
    def chunk(tag, data):
        return be('I', len(data)) + tag + data + be('I', zlib.crc32(tag + data))
    row = b'\0' + bytes([rgb >> 16, rgb >> 8 & 255, rgb & 255]) * w
    return (b'\x89PNG\r\n\x1a\n' + chunk(b'IHDR', be('IIBBBBB', w, h, 8, 2, 0, 0, 0))
            + chunk(b'IDAT', zlib.compress(row * h)) + chunk(b'IEND', b''))


def sheet(pals, mods, frames, anims):
    """SpriteSheet blob. pals: palettes of RGB colours (index 0 is added as transparent);
    mods: (w, h, colour index) plain boxes; frames: [(module, dx, dy)]; anims: [(frame, dx, dy)]
    (an animation list given twice by identity shares its part records)."""
    le = lambda fmt, *v: struct.pack('<' + fmt, *v)
    out = le('HI', 0, 0x01001000) + le('H', len(mods)) + b''.join(le('BB', w, h) for w, h, _ in mods)
    recs = [r for f in frames for r in f]
    out += le('H', len(recs)) + b''.join(le('Bbbb', m, dx, dy, 0) for m, dx, dy in recs)
    out += le('H', len(frames))
    first = 0
    for f in frames:
        out += le('BBH', len(f), 0, first)
        first += len(f)
    starts, parts = {}, []
    for a in anims:
        if id(a) not in starts:
            starts[id(a)] = len(parts)
            parts += a
    out += le('H', len(parts)) + b''.join(le('BBbbB', f, 0, dx, dy, 0) for f, dx, dy in parts)
    out += le('H', len(anims)) + b''.join(le('BBH', len(a), 0, starts[id(a)]) for a in anims)
    argb = lambda c: 0xF000 | (c >> 12 & 0xF00) | (c >> 8 & 0xF0) | (c >> 4 & 0xF)
    ncol = max(len(p) for p in pals) + 1
    out += le('HBB', 0x4444, len(pals), ncol)
    for p in pals:
        out += le('H', 0) + b''.join(le('H', argb(c)) for c in p) + le('H', 0) * (ncol - 1 - len(p))
    out += le('H', 0x27F1)  # run-length pixels: byte 128+n = n copies of the next byte
    for w, h, c in mods:
        n, px = w * h, b''
        while n:
            px += bytes([128 + min(n, 127), c])
            n -= min(n, 127)
        out += le('H', len(px)) + px
    return out


# ------------------------------------------------------------------------------------ strings
MENU = {0: 'PRESS ANY KEY', 1: 'EXTRAS', 2: 'QUICK RACE', 3: 'CAREER', 4: 'STATISTICS', 5: 'OPTIONS',
        6: 'HELP', 7: 'CREDITS', 8: 'EXTRAS', 9: 'MORE', 10: 'EXIT', 11: 'RACE', 12: 'SOUND: ',
        13: 'UNITS: ', 14: 'RESET GAME', 16: 'OFF', 17: 'ON', 18: 'CITY', 19: 'FIELDS', 20: 'ROCKS',
        21: 'DONE:', 22: 'LEVEL', 23: 'PLAYER', 24: 'WIN DUEL ON', 25: 'BUY FOR\n\n',
        26: 'NOT ENOUGH MONEY', 27: 'PRICE', 29: 'ENTER YOUR NAME', 30: '# DELETES', 31: 'GARAGE',
        32: 'CAR SHOP', 33: 'CARS', 34: 'UPGRADES', 35: 'TRACKS', 36: 'EVENTS', 38: 'GOLD:',
        39: 'SILVER:', 40: 'BRONZE:', 41: 'RACE', 42: 'TAKEDOWN', 43: 'DRIFT', 44: 'TIME TRIAL',
        45: 'TARGET', 46: 'DUEL', 47: 'BEST', 52: 'LOCKED', 53: 'YOUR RANK', 54: 'ROOKIE',
        55: 'AMATEUR', 56: 'DRIVER', 57: 'PRO', 58: 'EXPERT', 59: 'LEGEND', 60: 'MEDALS:',
        62: 'KM/H', 63: 'MPH', 64: 'S', 65: '$', 66: 'CC', 67: 'HP', 68: '%', 69: 'X', 70: 'M',
        71: 'YD', 72: '%',
        73: 'WIN EVENTS IN THE CAREER TO EARN MONEY AND LEVELS.',
        74: 'LEFT AND RIGHT STEER. DOWN OR 8 BRAKES.',
        75: 'UP OR 5 FIRES NITRO. PRESS AGAIN FOR MORE.',
        76: '1 AND 3 DRIFT IN CURVES. DRIFTING FILLS THE NITRO BAR.',
        77: 'RAM RIVALS TO WRECK THEM FOR POINTS.',
        78: 'CAUSE TROUBLE AND THE POLICE CHASE YOU.',
        79: 'WIN THE DUEL ON A TRACK TO UNLOCK A NEW CAR.',
        80: 'BUY UPGRADES IN THE GARAGE TO GO FASTER.',
        87: 'WAGER', 88: 'TIP: USE NITRO ON STRAIGHTS.', 89: 'TIP: DRIFT TO REFILL NITRO.',
        90: 'TIP: PICK UP THE BOXES ON THE ROAD.', 91: 'TIP: KEEP AWAY FROM THE POLICE.',
        92: 'TIP: UPGRADES MAKE YOUR CAR FASTER.', 94: 'RACE: FINISH IN THE TOP THREE.',
        95: 'TAKEDOWN: WRECK SIX RIVALS OR MORE.', 96: 'DRIFT: DRIFT AS LONG AS YOU CAN.',
        97: 'TIME TRIAL: BEAT THE CLOCK ON ONE LAP.', 98: 'TARGET: WRECK THE TARGET CAR.',
        99: 'DUEL: BEAT ONE RIVAL.', 100: 'RESULTS', 101: 'PLACE', 102: 'WRECKS', 103: 'HITS',
        104: 'BONUS', 105: 'BONUS+', 106: 'AIR', 107: 'SPEED', 109: 'WAGER',
        111: 'TOTAL', 113: 'NEW EVENTS', 114: 'NEW CARS', 115: 'NEW ITEMS', 116: 'NOTHING NEW',
        117: 'NO', 118: 'YES', 119: 'ARE YOU SURE?', 120: 'SOUND ON?', 121: 'SELECT', 123: 'BACK',
        129: 'COMPACT', 130: 'COUPE', 131: 'SPORTS', 132: 'SUPER', 133: 'TOP SPEED', 134: '0-100',
        137: 'ENGINE', 138: 'POWER', 140: 'NITRO', 150: 'LENGTH', 151: 'SCENERY', 152: 'HARBOUR',
        153: 'VALLEY', 154: 'SUMMIT', 262: 'GT'}
CATEGORIES = ['PAINT', 'ENGINE', 'TURBO', 'GEARBOX', 'TYRES', 'BRAKES', 'NITRO', 'BODY']
MENU.update({141 + i: c for i, c in enumerate(CATEGORIES)})          # upgrade category names
MENU.update({263: 'STOCK', 264: 'SPORT', 265: 'RACE'})               # upgrade labels
MENU.update({266 + i: 'PAINT %d' % (i + 1) for i in range(4)})
roles = ['PROGRAMMING', 'ART', 'TRACKS', 'CARS', 'EFFECTS', 'MENUS', 'FONT', 'SOUND', 'MUSIC',
         'GAME DESIGN', 'LEVEL DESIGN', 'PHYSICS', 'RIVAL DRIVERS', 'POLICE', 'EVENTS', 'UPGRADES',
         'TEXTS', 'TESTING', 'QUALITY', 'DEVICES', 'BUILD', 'PRODUCTION', 'MANAGEMENT', 'SUPPORT',
         'SPECIAL THANKS', 'FAMILIES', 'FRIENDS', 'PLAYERS']
credits = ['CREDITS', 'VERSION ', '', 'PROGRAMMING', 'THE TEAM', 'A RACING GAME', '']
for r in roles[1:]:
    credits += [r, 'THE TEAM', '']
credits += [''] * (95 - len(credits)) + ['', 'THANKS FOR PLAYING', '', 'SEE YOU', 'ON THE ROAD', '']
MENU.update({161 + i: s for i, s in enumerate(credits)})              # 161..261, 166 = title line

EVENTS = ['BONUS', 'BIG BONUS', 'PENALTY', 'SPEED TRAP', 'AIR TIME', 'SLOW MOTION', 'CLOSE CALL',
          'TRAFFIC HIT', 'RAM', 'HIT', 'SIDE HIT', 'POLICE HIT', 'TRAFFIC HIT', 'HIT', 'TARGET HIT',
          'GAP: ', 'TAKEDOWN', 'POLICE WRECKED', 'TAKEDOWN', 'TAKEDOWN', 'TARGET DOWN']
RACE = {0: 'GET READY', 1: 'RESUME', 2: 'RESTART', 3: 'SOUND: ', 4: 'UNITS: ', 6: 'QUIT RACE',
        7: 'HELP', 8: 'EXIT GAME', 9: 'OFF', 10: 'ON', 11: 'ARE YOU SURE?', 12: 'NO', 13: 'YES',
        14: 'NEXT', 15: 'BACK', 16: 'SELECT',
        17: 'LEFT AND RIGHT STEER. DOWN BRAKES. UP OR 5 FOR NITRO. 1 AND 3 DRIFT.',
        39: 'YOU WIN!', 40: 'YOU LOSE', 41: 'TRY AGAIN?', 42: 'FINISH', 43: 'LAP', 44: 'RIVAL WINS',
        45: 'BUSTED!', 46: 'LOST:', 56: 'M', 57: 'YD', 58: 'PTS', 59: 'KM/H', 60: 'MPH', 61: 'NITRO',
        62: 'GOLD', 63: 'SILVER', 64: 'BRONZE'}
RACE.update({18 + i: s for i, s in enumerate(EVENTS)})

# ------------------------------------------------------------------------------------ font
GLYPHS = '0123456789()%-+=/_.:,;?!\'"&<>@\xa9\xa4#*\xb0\xba$ABCDEFGHIJKLMNOPQRSTUVWXYZ'
widths = [2 if c in '.:,;!\'' else 3 if c in '()-/"I' else 5 for c in GLYPHS] + [5] * (134 - len(GLYPHS))
font = sheet([[0xFFFFFF], [0xFFD040], [0x60E060], [0xFF7050]], [(w, 7, 1) for w in range(1, 6)],
             [[(w - 1, 0, 0)] for w in widths], [])

# ------------------------------------------------------------------------------------ menu sheets ("/11")
blink = lambda f: [(f, 0, 0), (25, 0, 0)]
m1_anim0 = [(0, 0, 0), (0, 0, -1)]
menu = [
    # 0: arrows (anims 0/1), cursors (2/3), blinking dot (4, 5), soft-key plates (frames 4/5)
    sheet([[0xFFD000, 0x203040, 0xFFFFFF]], [(5, 7, 1), (40, 11, 2), (4, 4, 3)],
          [[(0, -5, -3)], [(0, 0, -3)], [(0, -7, -3)], [(0, -6, -3)], [(1, -40, -11)], [(1, 0, -11)],
           [(2, -2, -2)], []],
          [[(0, 0, 0), (0, -1, 0)], [(1, 0, 0), (1, 1, 0)], [(2, 0, 0), (2, -1, 0)], [(3, 0, 0), (3, -1, 0)],
           [(6, 0, 0), (7, 0, 0)], [(6, 0, 0)]]),
    # 1: header 1, bottom bar 2, map 4/5, event row 6, event cursor 7, locked icon 8, bands 9/14,
    #    highlight 10, lock 12/24, new mark 13/15, map markers 23, blank 25; anim 15 -> module 14
    sheet([[0x1040A0, 0x183050, 0x3070D0, 0xFFD000, 0xFFFFFF, 0x607080, 0xD02020, 0x306030]],
          [(128, 20, 1), (128, 10, 1), (128, 28, 2), (128, 28, 6), (96, 13, 3), (8, 10, 7), (6, 6, 4),
           (6, 6, 5), (20, 2, 4), (2, 20, 4), (128, 25, 8), (96, 36, 6), (124, 22, 2), (20, 20, 6),
           (8, 8, 4)],
          [[(14, -4, -4)], [(0, -64, 0)], [(1, -64, -10)], [(7, -3, -3)], [(10, -64, 0), (10, -64, 25)],
           [(11, -48, 7)], [(12, -62, -1)], [(8, -10, 0), (8, -10, 18), (9, -10, 0), (9, 8, 0)],
           [(13, -10, 0)], [(2, -64, 0), (2, -64, 28), (2, -64, 56)], [(4, 0, 0)], [(7, -3, -3)],
           [(5, -4, -5)], [(6, 4, 0)], [(3, -64, 0), (3, -64, 28), (3, -64, 56)], [(6, 0, -3)]]
          + [[(7, -3, -3)]] * 8 + [[(5, -4, -5)], []],
          [m1_anim0, blink(15), blink(13), blink(23)] + [[(3, 0, 0)]] * 11 + [m1_anim0]),
    # 2: showroom backdrop
    sheet([[0x304050]], [(127, 20, 1)], [[(0, 0, 0), (0, 0, 20)]], [[(0, 0, 0)]]),
    # 3: event type icons 0-5 (centred), upgrade category icons 6-13; palette 0 lit, 1 dim
    sheet([[0xE04040, 0xE08020, 0xE0E040, 0x40C040, 0x40A0E0, 0xA060E0, 0xE0E0E0, 0xA08060],
           [0x602020, 0x604010, 0x606020, 0x206020, 0x205060, 0x503060, 0x606060, 0x504030]],
          [(20, 20, 1 + i % 8) for i in range(14)],
          [[(i, -10, 0)] for i in range(6)] + [[(i, 0, 0)] for i in range(6, 14)], [[(0, 0, 0)]]),
    # 4: car badges (car 1 shows string 262 instead)
    sheet([[0xC0C0C0, 0xD04040, 0x4080D0, 0xE0C040]], [(24, 10, i) for i in range(1, 5)],
          [[(i, -12, -5)] for i in range(4)], [[(0, 0, 0)]]),
]

CARS = [  # paints, price, accel, drag, km/h for brake/cruise/nitro/nitro 2, spec figures, upgrade mask
    ([0xD02020, 0x2050D0, 0xE0C020, 0xE0E0E0], 0, 1, 5000, [0, 170, 210, 240], [190, 92, 11, 10, 1600, 0], 3),
    ([0x20A040, 0x303030, 0xE07020, 0x8040C0], 25000, 1, 5500, [0, 185, 225, 255], [210, 78, 15, 12, 2000, 0], 7),
    ([0xF0F0F0, 0xC01010, 0x1060C0, 0xF0D000], 60000, 2, 6000, [0, 200, 240, 270], [235, 61, 22, 14, 3000, 0], 7),
    ([0xF0A000, 0x202020, 0x30C0C0, 0xC02080], 150000, 2, 6500, [0, 215, 255, 285], [260, 48, 30, 16, 4200, 0], 7),
    ([0x102060], 0, 2, 6000, [0, 210, 250, 280], [250, 50, 25, 10, 4000, 0], 0)]  # police (chunk 4)

for paints, *_ in CARS[:4]:  # 5-8: car sheets, one palette per paint, last palette = locked
    menu.append(sheet([[p, 0x203040, 0x101010] for p in paints] + [[0x303030, 0x202020, 0x101010]],
                      [(48, 12, 1), (26, 8, 2), (10, 6, 3)],
                      [[(1, -12, -25), (0, -24, -18), (2, -20, -7), (2, 10, -7)]], [[(0, 0, 0)]]))
menu.append(sheet([[0xE0C040], [0xC0C0C0], [0xC08040]], [(10, 10, 1)], [[(0, -5, -5)]],
                  [[(0, 0, 0)]]))  # 9: medal, palettes gold, silver, bronze

# ------------------------------------------------------------------------------------ race layers ("/8")
blank = sheet([[0xFFFFFF]], [(1, 1, 1)], [[(0, 0, 0)]], [[(0, 0, 0)]])
two = lambda a, b, dx=0: [(a, dx, 0), (b, dx, 0)]
effects = sheet([[0x909090, 0xD0D0D0, 0x202020, 0xFF8000, 0xFFE040, 0x806040]],
                [(24, 18, 1), (16, 12, 2), (4, 10, 3), (6, 8, 4), (4, 6, 5), (10, 6, 6)],
                [[(0, -12, -20)], [(1, -8, -14)], [(2, -14, -8), (2, 10, -8)], [(2, -16, -6), (2, 12, -6)],
                 [(3, -3, 0)], [(4, -2, 0)], [(5, -5, -6)]],
                [[(0, 0, 0), (1, 0, 0), (0, 0, 0), (1, 0, 0)], [(1, 0, 0), (0, 0, 0), (1, 0, 0), (0, 0, 0)],
                 two(1, 1), two(1, 1), two(0, 1)] + [two(6, 6, 3 * (i - 7)) for i in range(5, 10)]
                + [two(2, 3), two(3, 2), two(4, 5), two(4, 5), two(5, 4), two(5, 4)])
police = sheet([[0x102060, 0xFFFFFF, 0xFF2020]], [(30, 10, 1), (30, 2, 2), (10, 3, 3)],
               [[(0, -15 + s, -12), (1, -15 + s, -8), (2, -5 + s, -15)] for s in range(-2, 3)],
               [[(i, 0, 0)] for i in range(5)])


def race_car(paints):  # frames 0-5: rear view (window shifted by lean), 3: side view (for rivals)
    rear = lambda s: [(1, -10 + s, -16), (0, -15, -11), (2, -14, -3), (2, 8, -3)]
    frames = [rear(-2), rear(-1), rear(0), [(4, -6, -14), (3, -18, -10), (2, -14, -3), (2, 8, -3)],
              rear(1), rear(2)]
    return sheet([[p, 0x203040, 0x101010] for p in paints],
                 [(30, 9, 1), (20, 5, 2), (6, 3, 3), (36, 8, 1), (16, 4, 2)], frames,
                 [[(f, 0, 0), (f, 0, -1)] for f in (0, 1, 2, 4, 5, 2)])


layers = [effects, police] + [race_car(c[0]) for c in CARS[:4]] + [blank]
layers.append(sheet([[0x40C0FF]], [(40, 3, 1)], [[(0, -20, -2)], [(0, -20, -4)]], [[(0, 0, 0)]]))  # 7
layers.append(sheet([[0x2060FF, 0xFFE000, 0xFF8000, 0xFFFFFF, 0xC040C0, 0x208020, 0x704020, 0xE02020]],
                    [(10, 10, i) for i in range(1, 6)] + [(24, 28, 6), (6, 12, 7), (16, 10, 8)],
                    [[(i, -5, -10)] for i in range(5)] + [[(5, -12, -40), (6, -3, -12)],
                                                               [(7, -8, -10)]], [[(0, 0, 0)]]))  # 8: items
debris = [(0, 0, 0), (1, 0, 0), (2, 0, 0)]
layers.append(sheet([[0xFF8000, 0x909090]], [(4, 4, 1), (3, 3, 2)],
                    [[(0, -6, -8), (1, 4, -10)], [(0, -10, -14), (1, 8, -16)], [(1, -12, -20), (0, 10, -22)]],
                    [debris, debris]))  # 9: impact puffs
# 10: HUD: 0 nitro bar, 1-3 big countdown / place, 4-5 rival markers, 6-14 icons, 15-23 digits 0-8,
#     24 lap label, 25 separator
layers.append(sheet([[0x202020, 0xFFFFFF, 0xFFD000, 0x4080FF, 0xE04040, 0x40C040]],
                    [(50, 6, 1), (16, 20, 3), (5, 4, 4), (5, 4, 5), (14, 15, 6), (5, 7, 2), (10, 7, 2),
                     (3, 7, 2)],
                    [[(0, 0, 0)]] + [[(1, -8, -10)]] * 3 + [[(2, -2, -28)], [(3, -2, -28)]]
                    + [[(4, 0, 0)]] * 9 + [[(5, 0, 0)]] * 9 + [[(6, 0, 0)], [(7, 0, 0)]], [[(0, 0, 0)]]))
layers.append(sheet([[0x602020], [0xFF4040]], [(50, 7, 1)], [[(0, 0, 0)]], [[(0, 0, 0)]]))  # 11: heat
layers.append(blank)  # 12

# ------------------------------------------------------------------------------------ upgrades ("/1" chunk 1)
upg = be('4B', 100, 100, 100, 100)
STATS = [None, [5, 0, 5, 0], [3, 5, 5, 0], [2, 5, 0, 0], [0, 5, 0, 0], [0, 3, 0, 0], [0, 0, 0, 25], [2, 2, 0, 0]]
for cat in range(8):  # name id, icon frame, entries: level, label id, 4 stat %, price
    upg += be('iiB', 141 + cat, 6 + cat, 4 if cat == 0 else 3)
    if cat == 0:
        upg += b''.join(be('ii4bi', 0, 266 + i, 0, 0, 0, 0, 0) for i in range(4))
    else:
        for tier in range(3):  # 9 upgrades have a level above 0: completion can reach 100 %
            upg += be('ii4bi', tier if cat < 3 else tier // 2, 263 + tier, *[s * tier for s in STATS[cat]], [0, 4000 + 1000 * cat, 10000 + 1000 * cat][tier])

# ------------------------------------------------------------------------------------ cars ("/12")
cars = []
for c, (paints, price, accel, drag, kmh, spec, mask) in enumerate(CARS):
    d = be('BBBHH4H', 5 + c if c < 4 else 5, 2 + c if c < 4 else 1, 0, accel, drag, *kmh)
    d += be('B5H', 5, 40, 80, 120, 160, 200) + be('9B', 17, 25, 12, 50, 12, 20, 1, 1, 1)
    d += be('B', 2) + be('12b', *([-9, -9, -8, -7, -7, -8] + [-3] * 6)) + be('12b', *([7, 7, 8, 9, 9, 8] + [-3] * 6))
    d += be('iB', price, len(paints)) + b''.join(be('3B', p >> 16, p >> 8 & 255, p & 255) for p in paints)
    d += be('HBBBHH', *spec) + be('B', 7) + b''.join(be('BH', cat, mask) for cat in range(1, 8))
    cars.append(d)

# ------------------------------------------------------------------------------------ tracks ("/2")
rgb = lambda c: be('3B', c >> 16, c >> 8 & 255, c & 255)
LAPS = [3, 3, 3, 1, 3, 2]  # per event type: race, takedown, drift, time trial, target, duel


def track(t, shape, events, cells, walls, weather, colours):
    segs = []  # shape: (count, curve degrees, slope degrees)
    for n, curve, slope in shape:
        segs += [(curve, slope)] * n
    length = len(segs)
    MENU[155 + t] = '%d.%d KM' % divmod(length // 10, 10)
    out = be('B', len(events))
    for typ, level, times, strength, pace in events:
        out += be('B3HBBHBBB', typ, *times, 0, level, length * 10 * LAPS[typ], 0, strength, pace)
        out += be('B', len(weather)) + b''.join(be('HBH', w, 0, 0) for w in weather) + be('H', 0)
    sky, ground, ground2, far = colours
    out += be('BBB', t, 10, 64) + rgb(sky) + rgb(far) + rgb(0x505058) + rgb(far) + rgb(0xA0B0C0)
    out += be('HBBHHH', 5000, 0, 0, 0, 20, 600) + rgb(ground) + rgb(ground2) + be('3B', 0, 0, 0)
    out += be('HH6BB', 300, 200, 0, 0, 0, 0, 0, 0, 0x37) + rgb(0x202020) + be('3BB', 0, 0, 0, 255)
    out += bytes(15) + bytes(6) + rgb(0x707070) + rgb(0x606060) + rgb(0x505058) + rgb(0xE0E0E0)
    out += be('HBBBB', 150, 0, 128, 64, 1) + rgb(0x8090A0) + be('HH', 300, 400)   # one block type
    links = [(8, i, 255, 255, 40, 160) for i in range(5)] + [(8, 5, 255, 255, 0, 200), (8, 6, 9, 0, 0, 120)]
    out += be('H', len(links)) + b''.join(be('4BHH', *l) for l in links)
    out += be('H', 0) + be('H', 1) + be('HB', 40, 3) + rgb(0xD02020) + rgb(0xF0F0F0)  # kerb band
    effects_ = [(0, 0), (1, -120), (2, 120), (3, 0), (4, -120), (5, 560), (5, -560), (6, 230), (6, -230)]
    out += be('H', len(effects_)) + b''.join(be('Bh', l, x) for l, x in effects_) + be('B', 0)
    packed = [((c & 31) << 11) | ((s & 31) << 6) | (3 if i in walls else 0) for i, (c, s) in enumerate(segs)]
    out += be('H', length) + be('%dH' % length, *packed)
    out += be('%dH' % length, *[cells.get(i, 0) for i in range(length)])
    return out + bytes(0x83 if i in walls else 0x40 for i in range(length))


def scenery(length, step, extra):  # trees both sides every step segments, plus extra cells
    cells = {i: 0x1005 + (i // step) % 2 for i in range(4, length - 4, step)}
    cells.update(extra)
    return cells


# Every track has the same number of events, at least 3 (the track map indexes events[track][0..2]
# and events[other track][event]), at most 5 (icons 25 px apart from x 14), and a duel (type 5),
# whose win unlocks the next car. Event: type, level, times (s; types 2 and 3), rival strength, km/h.
# Cells: 0x1000|e scenery, 0x4000|e pickup, 0x2000 block, 0x6000|3 trigger, 0x7000|n jump.
hill = [(3, 0, 2), (5, 0, 4), (3, 0, 2), (3, 0, -2), (5, 0, -4), (3, 0, -2)]
TRACKS = [
    track(0, [(20, 0, 0), (15, 3, 0), (10, 0, 0)] + hill + [(20, -3, 0), (10, 0, 0), (15, 2, 0), (8, 0, 0)],
          [(0, 0, (0, 0, 0), 96, 0), (3, 0, (28, 32, 38), 96, 0), (1, 0, (0, 0, 0), 48, 0),
           (2, 0, (5, 10, 15), 96, 0), (5, 0, (0, 0, 0), 96, 150)],
          scenery(120, 6, {10: 0x4000, 30: 0x4001, 50: 0x4003, 70: 0x4002, 90: 0x4004, 40: 0x1007,
                           60: 0x1008, 112: 0x6003, 16: 0x2000, 17: 0x2000, 18: 0x2800}),
          set(), [], (0x6090D0, 0x3C8C3C, 0x348034, 0x80A0C0)),
    track(1, [(15, 0, 0)] + hill + [(12, 4, 0), (8, 0, 0)] + hill + [(18, -4, 0), (10, 0, 0)] + hill
          + [(14, 2, 0), (15, 0, 0)],
          [(0, 2, (0, 0, 0), 104, 0), (4, 2, (0, 0, 0), 64, 150), (2, 3, (6, 12, 18), 104, 0),
           (1, 3, (0, 0, 0), 48, 0), (5, 3, (0, 0, 0), 104, 160)],
          scenery(140, 5, {12: 0x4001, 45: 0x4000, 80: 0x4002, 100: 0x4003, 125: 0x4004, 60: 0x1007,
                           95: 0x1008, 130: 0x6003}),
          set(), [0x0104], (0x8098B0, 0x4C9C3C, 0x448C34, 0x90A8B8)),
    track(2, [(18, 0, 0), (20, 5, 0), (6, 0, 0)] + hill + [(10, 0, 0), (24, -5, 0), (12, 0, 0)] + hill
          + [(20, 3, 0), (14, 0, 0), (12, -2, 0)],
          [(0, 3, (0, 0, 0), 112, 0), (3, 3, (38, 44, 52), 112, 0), (4, 4, (0, 0, 0), 80, 160),
           (1, 4, (0, 0, 0), 56, 0), (5, 4, (0, 0, 0), 112, 170)],
          scenery(160, 7, {15: 0x4002, 50: 0x4000, 90: 0x4001, 120: 0x4003, 150: 0x4004, 35: 0x1007,
                           75: 0x1008, 10: 0x7000 | 700, 140: 0x6003}),
          set(range(103, 109)), [0x0204], (0xA0B0C8, 0x8C8C70, 0x7C7C60, 0xC0C8D0)),
]

MIDI = bytes.fromhex('4d546864000000060000000100604d54726b0000000400ff2f00')
PACKS = {
    1: [be('4B4H', 0, 0, 0, 0, 1, 2, 8, 4), upg, bytes(4)],
    2: TRACKS,
    3: [png(128, 160, 0x102040)],
    4: [png(128, 24, c) for c in (0x506070, 0x507050, 0x706050)] + [png(40, 30, 0x404060), png(48, 18, 0x606080)],
    5: [png(128, 160, 0x203060)],
    6: [strings(['ENGLISH']), strings(MENU)],
    7: [strings(RACE)],
    8: layers,
    9: [font],
    10: [MIDI] * 9,
    11: menu,
    12: cars,
}

if __name__ == '__main__':
    os.makedirs(OUT, exist_ok=True)
    for n, chunks in PACKS.items():
        with open(os.path.join(OUT, str(n)), 'wb') as f:
            f.write(pack(chunks))
        print('/%d: %d chunks' % (n, len(chunks)))
