#!/usr/bin/env python3
"""Writes the sdp dimens that com.intuit.sdp.R names, in R.java's order: _Nsdp is N dp at a smallest
width of 300dp (values/) and N*W/300 dp at W = 330, 360, ... 1200 (values-swWdp/).

Usage: dimens.py R.java OUT_RES_DIR"""
import os
import re
import sys

r_java, out = sys.argv[1], sys.argv[2]
names = re.findall(r"int (_(?:minus)?\d+sdp) =", open(r_java).read())


def dp(name, width):
    n = int(re.search(r"\d+", name).group())
    tenths = n * width // 30  # N * W / 300, in tenths of a dp (W is a multiple of 30)
    value = str(tenths // 10) + ("." + str(tenths % 10) if tenths % 10 else "")
    return ("-" if "minus" in name else "") + value + "dp"


for width in range(300, 1201, 30):
    folder = os.path.join(out, "values" if width == 300 else "values-sw%ddp" % width)
    os.makedirs(folder, exist_ok=True)
    with open(os.path.join(folder, "dimens.xml"), "w") as f:
        f.write('<?xml version="1.0" encoding="utf-8"?>\n<resources>\n')
        for name in names:
            f.write('    <dimen name="%s">%s</dimen>\n' % (name, dp(name, width)))
        f.write("</resources>\n")
