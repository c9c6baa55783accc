"""Packs each folder of SRC into OUT/<folder>.pak in ResourceArchive's format: three big-endian
ints (total size, table size, entry count), a table of records (4-byte size, the name without its
leading '/', '\r'), then the entries' bytes in table order."""
import os
import struct
import sys

src, out = sys.argv[1], sys.argv[2]
os.makedirs(out, exist_ok=True)
for folder in sorted(os.listdir(src)):
    names = sorted(os.listdir(os.path.join(src, folder)))
    table, body = b'', b''
    for name in names:
        data = open(os.path.join(src, folder, name), 'rb').read()
        # a size byte equal to '\r' would end the record early: pad the entry past it
        while 13 in struct.pack('>I', len(data)):
            data += b'\n'
        table += struct.pack('>I', len(data)) + name.encode('ascii') + b'\r'
        body += data
    with open(os.path.join(out, folder + '.pak'), 'wb') as f:
        f.write(struct.pack('>III', 12 + len(table) + len(body), len(table), len(names)) + table + body)
