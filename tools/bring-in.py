#!/usr/bin/env python3
"""Brings into the build every file of src/main/java that now compiles, and rewrites tools/out-of-build.txt.

Compiles all files not in the 'kept out' section of the list, drops the files the compiler reports errors in,
and compiles again until the rest compiles clean. Run from the project's root: tools/bring-in.py [extra mvn args]
"""
import os, re, subprocess, sys, tempfile

LIST = 'tools/out-of-build.txt'
KEPT = '# kept out:'
root = 'src/main/java/'
lines = open(LIST).read().splitlines()
head = [l for l in lines[:lines.index(KEPT)] if l.startswith('#')]
kept = lines[lines.index(KEPT) + 1:] if KEPT in lines else []
kept = [l for l in kept if l.strip()]
files = sorted(os.path.relpath(os.path.join(d, f), root) for d, _, fs in os.walk(root) for f in fs)
out = {f for f in files if f in kept}
cand = [f for f in files if f not in out]
err = re.compile(r'^\[ERROR\] (?:file://)?\S*?/src-main/(\S+?\.(?:kt|java))[:\[]')
rounds = 0
while True:
    rounds += 1
    ex = tempfile.NamedTemporaryFile('w', suffix='.txt', delete=False)
    ex.write('\n'.join(sorted(out)) + '\n'); ex.close()
    r = subprocess.run(['mvn', '-B', '-q', '-Dkotlin.compiler.daemon=false', 'compile', '-Dout.of.build=' + ex.name] + sys.argv[1:],
                       capture_output=True, text=True)
    bad = {m.group(1) for l in r.stdout.splitlines() for m in [err.match(l)] if m}
    print('round %d: %d in, %d with errors' % (rounds, len(files) - len(out), len(bad)), flush=True)
    if r.returncode == 0:
        break
    if not bad:
        sys.exit('the build fails with no file named:\n' + '\n'.join(l for l in r.stdout.splitlines() if 'ERROR' in l)[:3000])
    out |= bad
with open(LIST, 'w') as f:
    f.write('\n'.join(head + sorted(out - set(kept)) + [KEPT] + kept) + '\n')
print('%d files in the build, %d out (%d kept out)' % (len(files) - len(out), len(out), len(kept)))
