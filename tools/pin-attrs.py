#!/usr/bin/env python3
"""Gives the app's own attrs the ids that the code asks for (StyleableIds holds them as raw numbers).

aapt 10 always makes attr type 0x01 and can't pin an attr id, so after linking this rewrites, in every compiled XML
of the resource apk, the attribute resource map: each app attr named in the pins file gets its pinned id instead of
the 0x7f01.... one aapt gave it. Pins are declared in attrs.xml in ascending order of their pinned ids, so the order
of attributes inside an element (which the framework's lookup relies on) is kept; the script checks that.
usage: pin-attrs.py <pins file> <R.java of the app> <resource apk>
"""
import re, struct, sys, zipfile

pins_file, r_java, apk = sys.argv[1:4]
pins = {}
for line in open(pins_file):
    line = line.split('#')[0].split()
    if line:
        pins[line[0]] = int(line[1], 16)
r = open(r_java).read()
attr_class = re.search(r'class attr \{(.*?)\n    \}', r, re.S).group(1)
given = {m[0]: int(m[1], 16) for m in re.findall(r'int (\w+)=(0x[0-9a-f]+);', attr_class)}
remap = {given[name]: new for name, new in pins.items()}

def patch(data):
    if len(data) < 8 or struct.unpack_from('<H', data)[0] != 0x0003:
        return data
    data = bytearray(data)
    pos = struct.unpack_from('<H', data, 2)[0]
    ids = []
    while pos < len(data):
        ctype, hsize, size = struct.unpack_from('<HHI', data, pos)
        if ctype == 0x0180:                                   # resource map: one attr id per name string
            for i in range((size - hsize) // 4):
                off = pos + hsize + 4 * i
                old = struct.unpack_from('<I', data, off)[0]
                struct.pack_into('<I', data, off, remap.get(old, old))
            ids = [struct.unpack_from('<I', data, pos + hsize + 4 * i)[0] for i in range((size - hsize) // 4)]
        elif ctype == 0x0102:                                 # start element: attributes must stay sorted by id
            ext = pos + hsize
            astart, asize, count = struct.unpack_from('<HHH', data, ext + 8)
            keys = []
            for i in range(count):
                name = struct.unpack_from('<I', data, ext + astart + i * asize + 4)[0]
                keys.append(ids[name] if name < len(ids) else 0xFFFFFFFF)
            if keys != sorted(keys):
                sys.exit('pin-attrs: pinned attrs break the attribute order in an element of ' + cur)
        pos += size
    return bytes(data)

with zipfile.ZipFile(apk) as z:
    entries = [(info, z.read(info.filename)) for info in z.infolist()]
with zipfile.ZipFile(apk, 'w') as z:
    for info, data in entries:
        cur = info.filename
        z.writestr(info, patch(data) if cur.endswith('.xml') else data)
