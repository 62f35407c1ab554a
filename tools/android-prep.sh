#!/usr/bin/env bash
# Does what the Android Gradle plugin would: puts each AAR's classes on the class path
# (target/classes), and builds the resource table target/resources.ap_ with Debian's aapt from
# src/main/res and every AAR's res, writing the libraries' R classes to target/generated-sources/r.
# The app's own R stays src/main/java/uz/cstop/panel/R.java: res/values/public.xml keeps its ids,
# and the build fails when aapt's R differs from it.
set -euo pipefail
cd "$(dirname "$0")/.."
T=target
FRAMEWORK=/usr/share/android-framework-res/framework-res.apk
mkdir -p "$T/classes" "$T/aar" "$T/generated-sources/r"

res_args=()
packages=()
for aar in "$T"/aars/*.aar; do
  name=$(basename "$aar" .aar)
  dir="$T/aar/$name"
  if [ ! -d "$dir" ] || [ "$aar" -nt "$dir" ]; then
    rm -rf "$dir" && mkdir -p "$dir"
    unzip -q -o "$aar" -d "$dir" 'classes.jar' 'res/*' 'AndroidManifest.xml' 2>/dev/null || true
    # aapt v1 reads neither aapt2's short id form nor the attribute core added for API 31.
    if [ -d "$dir/res" ]; then
      { grep -rlE '<id name=|lStar' "$dir/res" || true; } | while read -r f; do
        sed -i -E 's#<id name="([^"]+)"\s*/>#<item type="id" name="\1"/>#g; /lStar/d' "$f"
      done
    fi
  fi
  if [ -f "$dir/classes.jar" ] && [ ! -f "$T/classes/.aar-$name" ]; then
    unzip -qq -o "$dir/classes.jar" -d "$T/classes" -x 'META-INF/MANIFEST.MF' && touch "$T/classes/.aar-$name"
  fi
  if [ -d "$dir/res" ] && [ -n "$(ls -A "$dir/res")" ]; then
    res_args+=(-S "$dir/res")
    packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)")
  fi
done

stamp="$T/resources.ap_"
if [ ! -f "$stamp" ] || [ -n "$(find src/main/res src/main/AndroidManifest.xml "$T/aars" -newer "$stamp" | head -1)" ]; then
  rm -rf "$T/generated-sources/r" "$T/r-app" && mkdir -p "$T/generated-sources/r"
  extra=$(IFS=:; echo "${packages[*]}")
  aapt package -f -m --auto-add-overlay --no-version-vectors \
    -M src/main/AndroidManifest.xml -S src/main/res "${res_args[@]}" \
    -I "$FRAMEWORK" --extra-packages "$extra" \
    -F "$stamp.tmp" -J "$T/generated-sources/r"
  # The app's R as aapt assigned it must hold every field of R.java in src, with its value.
  gen="$T/generated-sources/r/uz/cstop/panel/R.java"
  python3 - src/main/java/uz/cstop/panel/R.java "$gen" <<'PY'
import re, sys
def fields(path):
    out, cls = set(), None
    for m in re.finditer(r'class (\w+)|int (\w+)\s*=\s*(0x[0-9a-fA-F]+|\d+)', open(path).read()):
        if m.group(1): cls = m.group(1)
        else: out.add((cls, m.group(2), int(m.group(3), 0)))
    return out
missing = fields(sys.argv[1]) - fields(sys.argv[2])
for c, n, v in sorted(missing): print(f"R.{c}.{n} = {v}: aapt gives another id or none", file=sys.stderr)
sys.exit(1 if missing else 0)
PY
  rm "$gen"
  mv "$stamp.tmp" "$stamp"
fi
