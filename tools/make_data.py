#!/usr/bin/env python3
"""Writes the game's data files into src/main/resources (run once; the output is committed).

Makes: fnt.all and Font0..3.png (a 3x5 pixel font drawn at double size, indexed so that
FontSheet can recolour it), Languages.bin (en, fr, it, de, es), Sounds.bin (short WAVs),
idx.all (vector tiles), Images.bin and img.png, bin.all (palettes, clips, chapters and their
difficulty table, briefings, unit types, effects, bullets, stage tables), Levels.bin (one
map, a ground level and a road stage) and the five promo images of carrier mode. Layouts
follow the readers in src/main/java.
Usage: python3 tools/make_data.py
"""
import math, os, struct, unicodedata, zlib

OUT = os.path.join(os.path.dirname(os.path.abspath(__file__)), '..', 'src', 'main', 'resources')


class W(bytearray):
    """Big-endian writer matching DataInputStream."""
    def b(self, *v):
        for x in v: self += struct.pack('>B', x & 0xFF)
        return self
    def h(self, *v):
        for x in v: self += struct.pack('>H', x & 0xFFFF)
        return self
    def i(self, *v):
        for x in v: self += struct.pack('>I', x & 0xFFFFFFFF)
        return self
    def z(self, v):
        return self.b(1 if v else 0)
    def utf(self, s):
        e = s.encode('utf-8')
        self.h(len(e)); self += e
        return self
    def ints(self, v):
        return self.h(len(v)).i(*v)
    def strs(self, v):
        self.h(len(v))
        for s in v: self.utf(s)
        return self


def save(name, data):
    with open(os.path.join(OUT, name), 'wb') as f:
        f.write(data)


def png(w, h, rows, ctype, plte=None, trns=None):
    def chunk(t, d):
        return struct.pack('>I', len(d)) + t + d + struct.pack('>I', zlib.crc32(t + d))
    out = b'\x89PNG\r\n\x1a\n' + chunk(b'IHDR', struct.pack('>IIBBBBB', w, h, 8, ctype, 0, 0, 0))
    if plte: out += chunk(b'PLTE', plte)
    if trns: out += chunk(b'tRNS', trns)
    raw = b''.join(b'\0' + bytes(r) for r in rows)
    return out + chunk(b'IDAT', zlib.compress(raw, 9)) + chunk(b'IEND', b'')


# ---- fonts: glyphs for ' '..'`' and '{'..'~', 5 rows of 3 bits each; lower case uses upper case
GLYPHS = ('000024825a005f7d3c9e42a12aab2400149144940aa805d0001401c0000212a47b6f2c9762a7628e5bc9798e39ef'
          '72527bef7bce0410041415110e38445462822be32bed6bae39236b6e79a779a4396b5bed7497126a5bad49275fed'
          '6b6d2b6a6ba42b736bad388e74925b6f5b6a5bfd5aad5a9272a769264889324b2a00000744003593249264d60780')
CW, CH = 8, 12  # cell width and line height; glyph pixels are doubled


def glyph_index(c):
    ch = unicodedata.normalize('NFD', chr(c))[0].upper()[0] if c >= 32 else '?'
    o = ord(ch)
    return o - 32 if 32 <= o <= 96 else o - 58 if 123 <= o <= 126 else 31  # 31 = '?'


def make_fonts():
    n = len(GLYPHS) // 4
    rows = [bytearray(n * CW) for _ in range(CH)]
    for k in range(n):
        bits = int(GLYPHS[k * 4:k * 4 + 4], 16)
        for r in range(5):
            for c in range(3):
                if bits >> (14 - r * 3 - c) & 1:
                    for dy in (0, 1):
                        for dx in (0, 1):
                            rows[1 + 2 * r + dy][k * CW + 1 + 2 * c + dx] = 1
    sheet = png(n * CW, CH, rows, 3, bytes([0, 0, 0, 255, 255, 255]), b'\x00')  # white at index 1
    font = W().h(256)
    for c in range(256):
        font.h(glyph_index(c) * CW, 0, CW, 0, 0, 0).b(0)
    font.h(0)
    save('fnt.all', bytes(font) * 4)
    for f in range(4):
        save('Font%d.png' % f, sheet)


# ---- texts: English table; the other languages replace the ids of TR_IDS
EN = {
    0: '-', 1: 'English', 2: 'Loading...', 3: 'OK', 4: 'Skip', 5: 'Select', 6: 'More', 7: 'Delete',
    8: 'Yes', 9: 'No', 10: 'Back', 11: 'Done', 12: 'Pause', 13: 'Clear', 14: 'Change', 15: 'Next',
    16: 'Exit', 17: 'Resume', 18: 'Options', 19: 'Quit', 20: 'Back', 21: 'Sound: on',
    22: 'Sound: off', 23: 'Hints: on', 24: 'Hints: off', 25: 'Effects: on', 26: 'Effects: off',
    27: 'Help', 28: 'About', 29: 'Play', 30: 'Continue', 31: 'New game', 32: 'Restart',
    33: 'Checkpoint', 34: 'High scores', 35: 'Chapters', 37: 'Yes', 38: 'Yes', 39: 'Yes', 40: 'Name',
    41: 'Notes', 43: 'Easy', 44: 'Hard',
    45: 'Move: 2 4 6 8 or the arrows. Fire: 5. Next target: *. Left soft key: pause.\n'
        'Road stage: 4, 2 and 6 hit the left, middle and right lane once a foe is close.\n'
        'Shooting game: 2 4 6 8 pick a target, 5 fires; best when the sight turns red.\n'
        'Menus: up and down move, 5 or the left soft key picks, the right soft key goes back.\n'
        'Name: press a number key again for the next letter of that key; the right soft key '
        'deletes.',
    46: 'Test build\nVersion %1\nPlaceholder art and sound.',
    48: 'Please confirm', 49: 'Exit the game?', 50: 'Start a new game? Your progress is lost.',
    51: 'Restart this chapter?', 52: 'Quit to the main menu?', 53: 'Clear the high scores?',
    56: 'Paused', 57: 'Play with sound?', 58: 'Your name', 59: 'PLAYER',
    60: ' 0', 61: '.-1', 62: 'ABC2', 63: 'DEF3', 64: 'GHI4', 65: 'JKL5', 66: 'MNO6', 67: 'PQRS7',
    68: 'TUV8', 69: 'WXYZ9', 70: 'High scores', 71: 'ACE', 72: 'BOB', 73: 'CAT',
    74: 'Chapter report', 75: 'You failed', 76: 'Completed', 77: 'Bonus', 78: 'Yes', 79: 'No',
    80: 'Time', 81: 'Foes down', 82: 'Others down', 83: 'Others down', 84: 'Good shots',
    85: 'Secrets', 86: 'Health lost', 87: 'Score', 88: 'Total',
    89: 'Checkpoint reached', 90: 'Something moved', 91: 'Bonus found',
    150: 'Totals', 151: 'Paused. Press a key.', 152: '5: skip',
    153: '1. The yard',
    154: 'North (up) wins, south (down) fails. West starts the shooting game, east holds a trap '
         'and a checkpoint. Shoot the red target past it. The clock runs for two minutes.',
    155: '2. The road', 156: 'Foes come down the road. Hit at least half of them.',
    157: 'Base', 158: 'Hint',
    159: 'Reach the green area to the north. The red area to the south is deadly.',
    160: 'Press 5 to fire where you face. A red target stands to the east.',
    161: 'Hit each foe with 4, 2 or 6 once it is close, before it reaches you.',
    162: 'You found a secret!', 163: 'Ouch! A trap.', 164: 'Target destroyed.',
}
TR_IDS = list(range(1, 36)) + list(range(37, 45)) + [57, 58, 70, 150, 151, 152]
LANGS = [
    'Français|Chargement...|OK|Passer|Choisir|Suite|Effacer|Oui|Non|Retour|Fini|Pause|Vider|Changer|'
    'Suivant|Quitter|Reprendre|Options|Abandonner|Retour|Son: oui|Son: non|Conseils: oui|'
    'Conseils: non|Effets: oui|Effets: non|Aide|À propos|Jouer|Continuer|Nouvelle partie|Recommencer|'
    'Point de contrôle|Scores|Chapitres|Oui|Oui|Oui|Nom|Notes|-|Facile|Difficile|Jouer avec le son ?|'
    'Votre nom|Scores|Totaux|Pause. Appuyez sur une touche.|5 : passer',
    'Italiano|Caricamento...|OK|Salta|Scegli|Altro|Cancella|Sì|No|Indietro|Fatto|Pausa|Azzera|Cambia|'
    'Avanti|Esci|Riprendi|Opzioni|Abbandona|Indietro|Suono: sì|Suono: no|Consigli: sì|Consigli: no|'
    'Effetti: sì|Effetti: no|Aiuto|Info|Gioca|Continua|Nuova partita|Ricomincia|Checkpoint|Punteggi|'
    'Capitoli|Sì|Sì|Sì|Nome|Note|-|Facile|Difficile|Giocare con il suono?|Il tuo nome|Punteggi|Totali|'
    'Pausa. Premi un tasto.|5: salta',
    'Deutsch|Lädt...|OK|Überspringen|Wählen|Mehr|Löschen|Ja|Nein|Zurück|Fertig|Pause|Leeren|Ändern|'
    'Weiter|Beenden|Fortsetzen|Optionen|Aufgeben|Zurück|Ton: an|Ton: aus|Tipps: an|Tipps: aus|'
    'Effekte: an|Effekte: aus|Hilfe|Info|Spielen|Fortsetzen|Neues Spiel|Neustart|Kontrollpunkt|'
    'Bestenliste|Kapitel|Ja|Ja|Ja|Name|Notizen|-|Leicht|Schwer|Mit Ton spielen?|Dein Name|'
    'Bestenliste|Summen|Pause. Taste drücken.|5: überspringen',
    'Español|Cargando...|OK|Saltar|Elegir|Más|Borrar|Sí|No|Atrás|Hecho|Pausa|Vaciar|Cambiar|Siguiente|'
    'Salir|Seguir|Opciones|Abandonar|Atrás|Sonido: sí|Sonido: no|Consejos: sí|Consejos: no|'
    'Efectos: sí|Efectos: no|Ayuda|Acerca de|Jugar|Continuar|Nueva partida|Reiniciar|Punto de control|'
    'Récords|Capítulos|Sí|Sí|Sí|Nombre|Notas|-|Fácil|Difícil|¿Jugar con sonido?|Tu nombre|Récords|'
    'Totales|Pausa. Pulsa una tecla.|5: saltar',
]


def make_languages():
    n = max(EN) + 1
    tables = [[EN.get(k, '-') for k in range(n)]]
    for lang in LANGS:
        t = list(tables[0])
        assert len(lang.split('|')) == len(TR_IDS)
        for k, s in zip(TR_IDS, lang.split('|')):
            t[k] = s
        tables.append(t)
    out = W().h(len(tables))
    for t in tables:
        out.i(0).strs(t)
    save('Languages.bin', out)


# ---- sounds: 26 read entries (ids 0..25) and one unread dummy; 0 is the (silent) music
def wav(ms, freq, amp):
    n = 8 * ms
    data = bytes(128 + int(amp * math.sin(2 * math.pi * freq * t / 8000)) for t in range(n))
    return (b'RIFF' + struct.pack('<I', 36 + n) + b'WAVEfmt ' + struct.pack('<IHHIIHH', 16, 1, 1, 8000, 8000, 1, 8)
            + b'data' + struct.pack('<I', n) + data)


def make_sounds():
    out = W().h(27)
    for k in range(26):
        d = wav(500, 0, 0) if k == 0 else wav(60, 400 + 40 * k, 24)
        out.i(len(d)); out += d
        out.utf('audio/x-wav').i(0 if k == 0 else 1).z(False)
    out.i(0).utf('').i(0).z(False)
    save('Sounds.bin', out)


# ---- tiles (idx.all): rectangle + draw ops; tile 0 and all unlisted ids are empty
NTILES = 1127
TILES = {}


def C(rgb): return [6, rgb >> 16, rgb & 0xFFFF]
def O(x, y): return [3, x, y]
def F(w, h): return [11, w, h]
def R(w, h): return [12, w, h]
def L(x, y): return [10, x, y]
def E(w, h): return [13, w, h]
def A(w, h): return [14, w, h]
def I(slot): return [slot << 8, 0, 0]   # the whole tile rectangle, from image corner
def K(t): return [4, t]


def tile(t, rect, *ops):
    TILES[t] = (rect, sum(ops, []))


def box(x, y, w, h, fill, edge=None):
    return C(fill) + O(x, y) + F(w, h) + (C(edge) + O(x, y) + R(w - 1, h - 1) if edge else [])


def tbox(t, x, y, w, h, fill, edge=None, *more):
    tile(t, (x, y, w, h), box(x, y, w, h, fill, edge), *more)


ORANGE, DARK, LIGHT, EDGE = 0xfe9807, 0x14142a, 0xc8b89a, 0x5a3a10
# world units -> screen pixels in the ground level (the projection table of state 41)
def scr(x, y): return (988430 * x - 350022 * y) / 65536.0, (247815 * x + 699809 * y) / 65536.0


# ---- ground level layout, in world units (1 unit = 65536); the hero starts at HERO
HERO = (30, 20)
ZONES = [(6, 3), (6, 3), (3, 6), (3, 6)]            # sizes: north (win), south (lose), west (game), east (trap)
ZONE_AT = [(27, 11), (27, 26), (21, 17), (36, 17)]  # world corner of each
ZONE_COLS = [0x30e030, 0xe03030, 0x3080ff, 0xe0e030]
DUMMY, HEAL, AMMO = (43, 20), (34, 15), (26, 15)


def pix(x, y):
    """World position in units -> the pixel anchor that the level reader turns back into it."""
    px, py = scr(x, y)
    return int(round(px)), int(round(py))


# own tile ids (below the fixed ones that the code draws)
T_BG, T_DUMMY, T_DEAD, T_HEAL, T_AMMO, T_BULLET, T_TARGET, T_FLASH, T_GUN, T_GUNF = range(1, 11)
T_HERO, T_FOE, T_ZONE = 12, 20, 23  # 8 hero headings, 3 road foe sizes, 4 zone outlines


def make_tiles():
    # screens
    tbox(405, -120, -160, 240, 320, DARK, EDGE, C(EDGE), O(-110, -70), L(220, 0), O(-110, 45), L(220, 0))
    tile(365, (-120, 80, 240, 80), box(-120, 80, 240, 16, LIGHT), box(-120, 96, 240, 64, 0x181818, EDGE))
    tile(371, (-120, -160, 240, 320), box(-120, -160, 240, 320, 0x101810), box(-120, -16, 240, 16, LIGHT))
    tile(372, (-120, -97, 240, 176), box(-120, -97, 240, 16, LIGHT), box(-120, -81, 240, 160, 0x181818, EDGE))
    tbox(373, -6, -6, 12, 12, ORANGE)
    tile(413, (-80, -3, 160, 7), C(0xffffff), O(-80, -3), R(159, 6))
    tbox(414, -78, -1, 156, 3, ORANGE)
    tbox(415, 0, -7, 2, 14, ORANGE)
    tile(91, (-5, -3, 11, 6), C(ORANGE), O(-5, -3), L(5, 5), O(5, -3), L(-5, 5))
    tile(94, (-5, -3, 11, 6), C(ORANGE), O(-5, 2), L(5, -5), O(5, 2), L(-5, -5))
    for t, col, img in ((1123, 0x602020, 2), (1119, 0x206020, 20), (1126, 0x202060, 2), (1122, 0x502050, 2)):
        tile(t, (-32, -32, 64, 64), box(-60, -45, 120, 90, col, 0xffffff), I(img))
    # ground HUD (mode 1): bars at x 30..58, y 5..12 (health) and x 34..58, y 15..22 (shield)
    tile(356, (0, 0, 62, 26), box(0, 0, 62, 26, 0x101010, 0x808080), box(30, 5, 28, 7, 0xd02020),
         box(34, 15, 24, 7, 0x2080e0), box(4, 6, 8, 5, 0xd02020), box(4, 16, 8, 5, 0x2080e0))
    tbox(357, -62, 0, 62, 26, 0x101010, 0x808080)
    tbox(396, -58, 6, 12, 6, 0xc0c0c0)
    tbox(397, -58, 6, 12, 6, 0xe0c040)
    tbox(346, -20, -7, 40, 14, 0x101010, 0x808080)
    # road stage: HUD (mode 4), sky, hills, speed meter
    tile(350, (0, 0, 62, 16), box(0, 0, 62, 16, 0x101010, 0x808080), box(30, 5, 28, 7, 0xd02020))
    tbox(629, -3, -7, 58, 14, 0x101010, 0x808080)
    for t in range(9):
        tbox(635 + t, t * 6, -4, 4, 8, 0x30c030 + t * 0x1a0000)
    # the stripes of state 42 cover only the road (half width 1.36 px a row below row 139), so the
    # backdrop also paints the ground beside it, 2 rows at a time, or the foes leave trails there
    ground = C(0x202a1a)
    for y in range(0, 72, 2):
        w = 130 - int(1.36 * (y + 21))
        if w > 0:
            ground += O(-130, y) + F(w, 2) + O(130 - w, y) + F(w, 2)
    tile(697, (-130, -160, 260, 232), box(-120, -160, 240, 110, 0x102848), box(-120, -50, 240, 50, 0x305878),
         ground)
    for t in (696, 698, 699, 700, 701):
        tile(t, (-120, -160, 240, 160), K(697))
    for t, col, hs in ((676, 0x203040, (34, 20, 28)), (674, 0x304858, (12, 20, 8)), (675, 0x405060, (4, 8, 3))):
        tile(t, (0, -max(hs), 64, max(hs)), C(col), O(0, -hs[0]), F(22, hs[0]), O(22, -hs[1]), F(20, hs[1]),
             O(42, -hs[2]), F(22, hs[2]))
    tile(T_GUN, (-8, -36, 16, 36), box(-8, -36, 16, 36, 0x606060), box(-3, -36, 6, 10, 0x303030))
    tile(T_GUNF, (-8, -48, 16, 48), K(T_GUN), C(0xffe040), O(-6, -48), E(12, 12))
    for k, s in enumerate((10, 18, 30)):
        tile(T_FOE + k, (-s // 2, -s, s, s), box(-s // 2, -s, s, s, 0xd03030),
             box(-s // 4, -3 * s // 4, s // 2, s // 5, 0xffff00))
    # shooting game (dialog 5)
    tile(1106, (-120, -160, 240, 320), box(-120, -160, 240, 320, 0x203018, 0x506030),
         C(0x506030), O(-120, 0), L(240, 0), O(-120, 90), L(240, 0))
    for t in (1107, 1108, 1109, 1110):
        tbox(t, -22, -2, 44, 12, 0x604020)
    tbox(1111, -20, -2, 40, 4, 0x30e030)
    for t in (1102, 1103, 1104, 1105):
        tbox(t, -2, -22, 4, 10, 0xffff00)
    for t, col in ((1117, 0xffffff), (1118, 0xff3030)):
        tile(t, (-8, -8, 17, 17), C(col), O(-8, 0), L(16, 0), O(0, -8), L(0, 16), O(-5, -5), A(10, 10))
    tile(1115, (-4, -4, 9, 9), C(0xffffff), O(-4, -4), A(8, 8))
    tile(1116, (-4, -4, 9, 9), C(0xff3030), O(-4, -4), E(8, 8))
    tile(T_FLASH, (-6, -6, 12, 12), C(0xffff80), O(-6, -6), E(12, 12))
    tile(T_TARGET, (-8, -24, 16, 24), C(0xe0e0e0), O(-8, -24), E(16, 16), C(0xd02020), O(-4, -20), E(8, 8),
         box(-1, -8, 2, 8, 0x808080))
    # ground level: background cell (image slot 21 under a grid), units, zone outlines
    tile(T_BG, (0, 0, 32, 32), I(21), C(0x3a4a3a), O(0, 0), R(32, 32))
    for k in range(8):
        dx, dy = scr(math.cos(k * math.pi / 4), math.sin(k * math.pi / 4))
        n = math.hypot(dx, dy) / 12
        tile(T_HERO + k, (-12, -19, 25, 25), box(-5, -14, 10, 14, 0x20c020), C(0xffffff), O(0, -7),
             L(round(dx / n), round(dy / n)))
    tbox(T_DUMMY, -6, -16, 12, 16, 0xd03030, 0x600000)
    tbox(T_DEAD, -7, -4, 14, 4, 0x505050)
    tile(T_HEAL, (-5, -10, 10, 10), box(-5, -10, 10, 10, 0xffffff), box(-1, -9, 2, 8, 0xe02020),
         box(-4, -6, 8, 2, 0xe02020))
    tbox(T_AMMO, -5, -8, 10, 8, 0xd0b020, 0x604000)
    tbox(T_BULLET, -2, -8, 4, 4, 0xffff40)
    for k, (w, h) in enumerate(ZONES):
        (ax, ay), (bx, by) = pix(w, 0), pix(0, h)
        xs, ys = (0, ax, bx, ax + bx), (0, ay, by, ay + by)
        tile(T_ZONE + k, (min(xs), min(ys), max(xs) - min(xs) + 1, max(ys) - min(ys) + 1), C(ZONE_COLS[k]),
             O(0, 0), L(ax, ay), L(bx, by), O(ax, ay), L(bx, by), O(bx, by), L(ax, ay))
    out, ops = W().h(NTILES), []
    for t in range(NTILES):
        rect, o = TILES.get(t, ((0, 0, 0, 0), []))
        ops += o
        out.h(*rect).h(len(ops))
    assert len(ops) < 32768
    save('idx.all', out.h(*ops))


# ---- bin.all
CLIPS = {1: [[T_HERO + k] for k in range(8)], 2: [[T_DUMMY]], 3: [[T_DEAD]], 4: [[T_HEAL]], 5: [[T_AMMO]],
         6: [[T_BULLET]], 7: [[T_TARGET]], 91: [[T_FLASH]], 119: [[T_GUN]], 120: [[T_GUNF]]}


def anim(pas, *rows):   # tag 0: draw pass (both ints), rows (state, clip, ms or 0 = endless)
    out = W().i(0, pas, pas).h(len(rows))
    for s, c, ms in rows: out.i(s, c, ms).h(-1)
    return out


def weapons(*rows):     # tag 4: 15 ints a row
    out = W().i(4).h(len(rows))
    for r in rows: out.i(*r)
    return out


def unit(t, level=1, fa=0, fb=0, tags=(), base=-1):
    out = W().i(t, base).h(level).i(fa, fb).h(len(tags))
    for g in tags: out += g
    return out


def make_bin():
    out = W().h(0)                                   # palettes: none
    out.h(121)                                       # clips 0..120
    for k in range(121):
        rows = CLIPS.get(k, [[0]])
        out.h(len(rows))
        for r in rows: out.h(len(r)).h(*r)
    # chapters: levelType, title, description, map blob, level blob, stage row, image ids, weapon order
    out.h(2)
    out.i(0, 153, 154, 0, 1, 0).ints([3]).ints([0, 1])
    out.i(1, 155, 156, 0, 2, 0).ints([]).ints([0])
    out.h(2).i(*[65536] * 9).i(49152, 65536, 65536, 65536, 65536, 52429, 65536, 65536, 65536)
    # briefings: speakers (id, portrait, name) and briefings (id, lines of speaker and text)
    out.h(2).i(0).h(0).i(157).i(1).h(0).i(158)
    out.h(3)
    for bid, lines in ((0, [(0, 161)]), (1, [(0, 159), (1, 160)]), (17, [(0, 162)])):
        out.b(bid).h(len(lines))
        for s, t in lines: out.i(s, t)
    # unit types 0..68 in id order (a base type must come before its users); no state table
    # weapon row: kind, type switch, bullet, muzzle effect, advance, offset, z, sound, delay ms, reload ms,
    # -, state, spread, magazine, reserve; row 0 = pistol, row 1 (# switches) = rifle fed by type 16
    gun = [0, -1, 0, -1, 0, 0, 0, 2, 250, 1000, 0, 7, 65536, 10, 1000]
    rifle = gun[:8] + [120, 1500, 0, 7, 65536, 5, 10]
    special = {
        # ground hero: animation, body radius 0.5, speed 4 units/s (tag 2), player control, weapons
        0: unit(0, 100, 0x800, 0x40, [anim(2, (1, 1, 0), (2, 1, 0), (3, 3, 1000), (5, 1, 300)),
                                     W().i(1, 0, 32768, 32768), W().i(2, 262144, 0).z(False), W().i(3),
                                     weapons(gun, rifle)]),
        # road hero (not drawn, no input: the stage drives it), road foe (lane + counted), ground target
        1: unit(1, 100, 0x800, 0, [anim(2, (1, 0, 0), (3, 0, 1000)),
                                   weapons(gun[:8] + [0, 500, 0, 7, 65536, 1000, 1000])]),
        3: unit(3, 10, 0, 0x81, [W().i(11).b(100).h(3, T_FOE, T_FOE + 1, T_FOE + 2)]),
        5: unit(5, 20, 0, 0x90, [anim(2, (1, 2, 0), (3, 3, 800), (5, 2, 200)), W().i(1, 0, 49152, 49152)]),
        15: unit(15, 50, tags=[anim(2, (1, 4, 0))]),   # a pickup's amount is its hp
        16: unit(16, 10, tags=[anim(2, (1, 5, 0))]),
        # shooting-game targets (state 11 hidden, 1 up, 6 missed, 3 hit)
        33: unit(33, 20, tags=[anim(1, (1, 7, 0), (3, 3, 500), (6, 7, 500), (11, 0, 0)), W().i(16)]),
        44: unit(44, 20, base=33), 67: unit(67, 20, base=33),
    }
    out.h(69)
    for t in range(69):
        out += special.get(t) or unit(t)
    out.h(0)
    # effects 0..33: circles (0 = bullet impact, 33 = the blood impact)
    out.h(34)
    for k in range(34):
        out.i(3, 2, 1).h(250).i({0: 0xffe040, 33: 0xc00000}.get(k, 0xa0a0a0)).b(6)
    # bullets: damage, speed, push, impact effect, trail, clip, life ms, spawned type, ignore mask, pierce
    out.h(1).i(10, 655360, 0, 0, -1, 6, 1000, -1, 0, 0)
    # stage tables: thresholds (kills %, bonus kills %, health %, bonus health %), palette, colours,
    # waves (delay, lane, type or -1 = end, x) and speed changes (delay, units per second)
    out.h(1).b(50, 100, 0, 100).i(0).b(110, 90, 60, 40, 34, 24, 80, 64, 44, 28, 24, 18)
    waves = [(2000, 1, 3, 0), (3000, 0, 3, 0), (3000, 2, 3, 0), (6000, 0, -1, 0)]
    out.h(len(waves))
    for d, lane, t, x in waves: out.i(d, lane, t).b(x)
    out.h(2).i(0).b(10).i(5000).b(20)
    save('bin.all', out)


# ---- Levels.bin: blob 0 = map, 1 = ground level, 2 = road stage
def trigger(kind, body, *actions):
    out = W().b(kind)
    out += body
    out.h(len(actions))
    for a in actions: out += a
    return out


def ev(receiver, event, p1=0, p2=0):   # action 11 with no delay
    return W().b(11).i(0).b(receiver, event).i(p1, p2)


def zone(k):
    x, y = pix(*ZONE_AT[k])
    return W().h(x, y).b(ZONES[k][0] * 8, ZONES[k][1] * 8, 0, 255)   # entered by uid 0 (the hero)


def level(records, triggers):
    out = W().b(len(records))
    for t, (x, y), cam in records:   # size, type, pixel x, y, heading, camera weight, flags, value
        out.b(15).b(t).h(x, y).b(0, cam).i(0, 0)
    out.h(0).b(len(triggers))
    for t in triggers: out += t
    return out


def make_levels():
    tiles = [(*pix(*ZONE_AT[k]), T_ZONE + k) for k in range(len(ZONES))]
    m = W().h(T_BG, len(tiles), 0, 0)
    for t in tiles: m.h(*t)
    m.h(4, 4).i(65536, 65536).b(0)                   # 4x4 cells of 1 unit, no collision objects
    # records 0-3: hero, target, heal, ammo. Triggers: start (spawn, briefing 1, 2-minute clock),
    # north zone = win, south = hero dies, west = shooting game, east = message, hurt, checkpoint,
    # bonus; target removed = message and secret; timer slot 0 runs out = lose
    ground = level([(0, pix(*HERO), 1), (5, pix(*DUMMY), 0), (15, pix(*HEAL), 0), (16, pix(*AMMO), 0)], [
        trigger(1, W(), W().b(5, 4, 0, 1, 2, 3), W().b(7, 1), ev(255, 39, 120000), ev(255, 8, 0, 120000)),
        trigger(4, zone(0), W().b(1, 1)),
        trigger(4, zone(1), ev(0, 4, -100, 1)),
        trigger(4, zone(2), ev(255, 30)),
        trigger(4, zone(3), ev(255, 10, 163), ev(0, 4, -30, 1), ev(255, 34, 1), ev(255, 36)),
        trigger(3, W().b(1, 1), ev(255, 10, 164), ev(255, 37)),
        trigger(2, W().b(5).i(0, 0), W().b(1, 0)),
    ])
    road = level([(1, (120, 280), 0)], [trigger(1, W(), W().b(5, 1, 0))])
    out = W().h(3)
    for blob in (m, ground, road):
        out.i(len(blob)); out += blob
    save('Levels.bin', out)


def make_images():
    save('Images.bin', W().strs(['/img.png'] * 22))
    rows = [bytes(c for x in range(64) for c in ((48, 64, 48) if (x // 8 + y // 8) % 2 else (40, 52, 40)))
            for y in range(64)]
    save('img.png', png(64, 64, rows, 2))
    # carrier mode's promo: four slides (one plain colour each) and a full-width title bar
    for name, (w, h), rgb in (('indi.png', (160, 200), (90, 60, 40)), ('PQ.png', (160, 200), (40, 60, 110)),
                              ('Worms08.png', (160, 200), (50, 100, 50)), ('thq_gmg.png', (160, 200), (100, 40, 40)),
                              ('thq_logo.png', (240, 30), (80, 80, 80))):
        save(name, png(w, h, [bytes(rgb) * w] * h, 2))


if __name__ == '__main__':
    os.makedirs(OUT, exist_ok=True)
    make_fonts(); make_languages(); make_sounds(); make_tiles(); make_bin(); make_levels(); make_images()
