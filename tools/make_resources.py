#!/usr/bin/env python3
"""Writes the game's resources into src/main/resources: blank placeholder art (plain one-colour
PNG images, sprite packs, zlib-compressed .bin images), silent MIDI tunes, the splash's silent
MP3 logo sound, and the two map scripts of the shipped story in ScriptLoader's format. Run it
from anywhere; it overwrites."""
import os
import struct
import zlib

OUT = os.path.join(os.path.dirname(os.path.abspath(__file__)), "..", "src", "main", "resources")


def write(name, data):
    path = os.path.join(OUT, name.lstrip("/"))
    os.makedirs(os.path.dirname(path), exist_ok=True)
    with open(path, "wb") as f:
        f.write(data)


def png(width, height, rgb):
    def chunk(kind, body):
        return struct.pack(">I", len(body)) + kind + body + struct.pack(">I", zlib.crc32(kind + body))
    row = b"\x00" + bytes(rgb) * width
    return (b"\x89PNG\r\n\x1a\n" + chunk(b"IHDR", struct.pack(">IIBBBBB", width, height, 8, 2, 0, 0, 0))
            + chunk(b"IDAT", zlib.compress(row * height)) + chunk(b"IEND", b""))


def utf(text):
    data = text.encode("utf-8")
    return struct.pack(">H", len(data)) + data


def pack(name, rgb, entries):
    """entries: (entry name, frame count, w, h, dx, dy); frames lie side by side in the sheet."""
    width = sum(count * w for _, count, w, _, _, _ in entries)
    height = max(h for _, _, _, h, _, _ in entries)
    data, x = struct.pack(">h", len(entries)), 0
    for entry, count, w, h, dx, dy in entries:
        data += utf(entry) + struct.pack(">b", count)
        for _ in range(count):
            data += struct.pack(">6h", x, 0, w, h, dx, dy)
            x += w
    write("/sprite/%s.png" % name, png(width, height, rgb))
    write("/sprite/%s.dat" % name, data)


def midi():
    """One silent bar at 120 bpm, so a looping player does not spin."""
    track = b"\x00\xff\x51\x03\x07\xa1\x20" + b"\x8f\x00\xff\x2f\x00"
    return b"MThd" + struct.pack(">IHHH", 6, 0, 1, 480) + b"MTrk" + struct.pack(">I", len(track)) + track


def mp3(frames):
    """Silent MPEG-1 Layer III, 128 kbit/s, 44.1 kHz, mono: each 417-byte frame is a header followed
    by zeros, so its side info asks for no main data and every granule decodes to silence."""
    return (b"\xff\xfb\x90\xc0" + bytes(144 * 128000 // 44100 - 4)) * frames


# Operand types per opcode, as ScriptLoader.paramTypes1 (tests) and paramTypes2 (commands):
# b byte, i int, z boolean, h short, q long, s UTF string.
TESTS = {1: "b", 2: "s", 3: "bb", 4: "b", 6: "b", 7: "bb", 8: "bb", 11: "bb", 13: "bb", 15: "b",
         16: "sb", 18: "", 19: "bb", 20: "bb"}
COMMANDS = {0: "s", 1: "bbbb", 2: "shbbbbzb", 3: "bsb", 4: "", 5: "bb", 7: "bb", 13: "z", 14: "q",
            15: "bb", 16: "bb", 18: "b", 21: "bb", 22: "i", 24: "s", 26: "bs", 27: "bb", 28: "b",
            30: "bbss", 31: "hbb", 34: "bb", 36: "", 37: "s", 38: "", 42: "bbb", 45: "hs"}


def operands(types, values):
    assert len(types) == len(values), (types, values)
    out = b""
    for kind, value in zip(types, values):
        out += utf(value) if kind == "s" else struct.pack(">" + kind.replace("z", "?"), value)
    return out


def script_file(scripts):
    """scripts: per script a list of entries (tests, commands); a test is (opcode, connector,
    operands...), a command (opcode, operands...). Connector 0: must hold, 1: must fail."""
    data = struct.pack(">b", len(scripts))
    for entries in scripts:
        data += struct.pack(">h", len(entries))
        for tests, commands in entries:
            data += struct.pack(">b", len(tests))
            for op, connector, *values in tests:
                data += struct.pack(">bb", op, connector) + operands(TESTS[op], values)
            data += struct.pack(">b", len(commands))
            for op, *values in commands:
                data += struct.pack(">b", op) + operands(COMMANDS[op], values)
    return data


def slot_is(slot, value):
    return (3, 0, slot, value)


# Item slot 11 is the story step; each entry of script 2 moves it on, so each runs once.
STEP = 11

SCENE1 = [
    [  # 0: on entering (again after the CG and after loading)
        ([], [(24, "校园"), (27, 2, -1),
              (2, "陈琳", 1, 1, 0, 0, 0, False, 1),
              (2, "吴月岚", 2, 2, 0, 0, 0, False, 1)]),
        ([slot_is(10, 0)], [(21, 5, 1), (21, 6, 2), (7, 10, 1)]),  # day 1, 9:00AM, once
    ],
    [],  # 1: never run
    [  # 2: every frame, the first entry whose tests hold
        ([slot_is(STEP, 0)], [(0, "开学第一天，校园里到处都是新面孔。"),
                              (3, 1, "你好，我叫陈琳，是新来的同学。", 0),
                              (30, 12, 0, "你要怎么回答她？", "很高兴认识你#没时间"),
                              (7, STEP, 1)]),
        ([slot_is(STEP, 1), slot_is(12, 1)], [(21, 1, 10), (0, "陈琳对你笑了笑。"), (7, STEP, 2)]),
        ([slot_is(STEP, 1)], [(0, "陈琳有点失望地走开了。"), (7, STEP, 2)]),
        ([slot_is(STEP, 2)], [(3, 1, "你在看什么呢？", 0),
                              (30, 13, 0, "", "1#2#3#4#5"),
                              (7, STEP, 3)]),
        ([slot_is(STEP, 3), (8, 0, 13, 6), (11, 0, 13, 0)],
         [(21, 1, 5), (22, 100), (0, "陈琳的心跳加快了！"), (7, STEP, 4)]),
        ([slot_is(STEP, 3)], [(0, "什么也没碰到。"), (7, STEP, 4)]),
        ([slot_is(STEP, 4)], [(7, STEP, 5), (45, 1, "陈琳：今天谢谢你带我参观校园。")]),
        ([slot_is(STEP, 5)], [(37, "放学后，你来到了图书馆。"), (7, STEP, 6), (1, 2, 3, 5, 0)]),
    ],
]

SCENE2 = [
    [
        ([], [(24, "图书馆"), (27, 3, -1),
              (2, "吴月岚", 2, 2, 0, 0, 0, False, 1),
              (2, "同学", 5, 0, 0, 0, 0, False, 0)]),
    ],
    [],
    [
        ([slot_is(STEP, 6), (1, 0, 0), (15, 0, 1), (16, 0, "图书馆", 0), (18, 0), (6, 1, 0),
          (4, 1, 2), (7, 0, 2, 1), (20, 0, 16, 1)],
         [(13, False), (14, 300), (13, True), (26, 2, "月岚"),
          (3, 2, "真巧，你也来看书？", 0), (16, 2, 1), (15, 2, 1),
          (42, 5, 2, 3), (18, 5), (5, 3, 0), (4,), (21, 6, 1), (7, STEP, 7)]),
        ([slot_is(STEP, 7), (2, 0, "要送月岚一份礼物吗？")],
         [(31, 50, 14, 0), (34, 15, 3), (0, "月岚收下了你的心意。"), (7, STEP, 8)]),
        ([slot_is(STEP, 7)], [(0, "还是下次吧。"), (7, STEP, 9)]),
        ([slot_is(STEP, 8), (13, 0, 0, 50), (19, 0, 0, 50)],
         [(21, 2, 10), (0, "你花了50元给月岚买了一杯奶茶。"), (7, STEP, 9)]),
        ([slot_is(STEP, 8)], [(7, STEP, 9)]),
        ([slot_is(STEP, 9)], [(36,), (28, 10), (0, "今天就到这里，回到主菜单。"), (38,)]),
    ],
]


def main():
    write("/button.png", png(7 * 19, 19, (255, 255, 255)))
    for name, size, rgb in [("/splogo.png", (120, 60), (255, 200, 200)),
                            ("/logo.png", (120, 60), (200, 200, 255)),
                            ("/title.png", (176, 208), (255, 230, 240)),
                            ("/dynamicLogo/gameLogo.png", (120, 60), (255, 128, 160)),
                            ("/dynamicLogo/soundAsk.png", (160, 20), (255, 255, 255)),
                            ("/dynamicLogo/bg.png", (176, 208), (64, 64, 96)),
                            ("/dynamicLogo/logo51.png", (40, 40), (255, 160, 0)),
                            ("/dynamicLogo/logo52.png", (40, 40), (255, 96, 0)),
                            ("/dynamicLogo/last.png", (120, 60), (128, 128, 128))]:
        write(name, png(size[0], size[1], rgb))
    for i in range(6):
        write("/dynamicLogo/logo%d.png" % i, png(40, 40, (255, 220, 0)))
    for i in range(4):
        write("/%d.mid" % i, midi())
    write("/dynamicLogo/sound1.mp3", mp3(38))

    pack("kuang2", (238, 115, 131), [(n, 1, 6, 6, 0, 0) for n in
                                     ("topleft", "topright", "bottomleft", "bottomright")]
         + [("topbar", 1, 176, 6, 0, 0), ("bottombar", 1, 176, 6, 0, 0), ("hline", 1, 176, 2, 0, 0),
            ("wline", 1, 2, 208, 0, 0), ("barbg", 1, 100, 9, 0, 0)])
    pack("fmccc", (255, 128, 170), [("fmccc_0", 1, 120, 30, 0, 0)])
    pack("piao", (255, 255, 160), [("piao_0", 2, 40, 40, -20, 0)])
    pack("touxiang", (250, 220, 200), [("touxiang_%d" % i, 1, 40, 40, 0, 0) for i in range(4)])
    pack("s1", (255, 255, 255), [("s1_0", 2, 10, 10, 0, 0)])
    pack("xin", (255, 0, 80), [("xin_0", 3, 20, 20, -10, -10), ("xin_1", 3, 20, 20, -10, -10)])
    pack("bgimg", (255, 210, 220), [("bgimg_0", 1, 24, 24, 0, 0)])
    # Portraits are 110 x 250, the size of GameObject.getLayout's 11 x 25 cells of 10 px.
    pack("r1", (240, 180, 200), [("r1_0", 1, 110, 250, -55, 0)])
    pack("r2", (200, 180, 240), [("r2_0", 1, 110, 250, -55, 0)])
    pack("bq1", (255, 255, 0), [("bq1_0", 2, 16, 16, -8, -16)])

    write("/sprite/bg1.bin", zlib.compress(png(200, 200, (250, 240, 230))))
    write("/sprite/bg2.bin", zlib.compress(png(200, 200, (230, 240, 250))))
    write("/sprite/cg1.bin", zlib.compress(png(240, 240, (48, 56, 72))))
    write("/map/s1.dat", script_file(SCENE1))
    write("/map/s2.dat", script_file(SCENE2))


if __name__ == "__main__":
    main()
