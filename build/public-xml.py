#!/usr/bin/env python3
"""Writes values/public.xml and values/ids.xml into a copy of the app's res so that aapt gives
each resource the app ships the id that the committed R.java holds for it.

Usage: public-xml.py R.java RES_DIR
"""
import os, re, sys
from xml.etree import ElementTree

r_java, res = sys.argv[1], sys.argv[2]
ids = {}
kind = None
for line in open(r_java, encoding='utf-8'):
    m = re.search(r'class (\w+) \{', line)
    if m and m.group(1) != 'R':
        kind = m.group(1)
    m = re.search(r'int (\w+) = (\d+);', line)
    if m:
        ids[(kind, m.group(1))] = int(m.group(2))

VALUE_TAGS = {'string-array': 'array', 'integer-array': 'array', 'declare-styleable': None}
shipped = {}   # (type, R field name) -> resource name
for folder in os.listdir(res):
    kind = folder.split('-')[0]
    for f in os.listdir(os.path.join(res, folder)):
        path = os.path.join(res, folder, f)
        if kind != 'values':
            name = f.split('.')[0]
            shipped[(kind, name)] = name
            continue
        for el in ElementTree.parse(path).getroot():
            t = el.get('type') if el.tag == 'item' else VALUE_TAGS.get(el.tag, el.tag)
            if t and el.get('name'):
                shipped[(t, el.get('name').replace('.', '_'))] = el.get('name')

publics = []
for (t, field), value in sorted(ids.items(), key=lambda kv: kv[1]):
    if t == 'id' or (t, field) in shipped:
        publics.append(f'    <public type="{t}" name="{shipped.get((t, field), field)}" id="0x{value:08x}"/>')
os.makedirs(os.path.join(res, 'values'), exist_ok=True)
with open(os.path.join(res, 'values', 'public.xml'), 'w', encoding='utf-8') as out:
    out.write('<resources>\n' + '\n'.join(publics) + '\n</resources>\n')
with open(os.path.join(res, 'values', 'ids.xml'), 'w', encoding='utf-8') as out:
    out.write('<resources>\n' + ''.join(f'    <item type="id" name="{f}"/>\n'
                                         for (t, f) in sorted(ids) if t == 'id') + '</resources>\n')
