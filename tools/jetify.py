#!/usr/bin/env python3
"""Points a jar's references to the old support-library fragment classes at their androidx names.

Glide 3 (the API the app is written against) was built against android.support.v4.app.Fragment,
FragmentActivity, FragmentManager and FragmentTransaction; the app runs on androidx.fragment, where
those four classes live under androidx.fragment.app with the same members. This rewrites the
class files' constant pools (the only place class names are stored) and unpacks the result.

usage: jetify.py INPUT.jar OUTPUT_DIR
"""
import os
import struct
import sys
import zipfile

OLD, NEW = b"android/support/v4/app/", b"androidx/fragment/app/"
# constant pool tags and the sizes of their payloads (tag 1, Utf8, carries its own length)
SIZES = {3: 4, 4: 4, 5: 8, 6: 8, 7: 2, 8: 2, 9: 4, 10: 4, 11: 4, 12: 4, 15: 3, 16: 2, 17: 4, 18: 4, 19: 2, 20: 2}


def rewrite(data):
    count = struct.unpack(">H", data[8:10])[0]
    out, pos, index = [data[:10]], 10, 1
    while index < count:
        tag = data[pos]
        if tag == 1:
            length = struct.unpack(">H", data[pos + 1:pos + 3])[0]
            text = data[pos + 3:pos + 3 + length].replace(OLD, NEW)
            out.append(bytes([1]) + struct.pack(">H", len(text)) + text)
            pos += 3 + length
        else:
            out.append(data[pos:pos + 1 + SIZES[tag]])
            pos += 1 + SIZES[tag]
        # long and double entries take two slots
        index += 2 if tag in (5, 6) else 1
    out.append(data[pos:])
    return b"".join(out)


def main(jar, outdir):
    with zipfile.ZipFile(jar) as zf:
        for name in zf.namelist():
            if name.endswith("/") or name.startswith("META-INF/"):
                continue
            data = zf.read(name)
            if name.endswith(".class"):
                data = rewrite(data)
            target = os.path.join(outdir, name)
            os.makedirs(os.path.dirname(target), exist_ok=True)
            with open(target, "wb") as f:
                f.write(data)


if __name__ == "__main__":
    main(sys.argv[1], sys.argv[2])
