#!/bin/bash
# Build step run by Maven (generate-sources): unpacks the AARs that copy-dependencies left in
# target/aars, puts their classes into target/classes, and runs aapt over the app's and the
# libraries' resources to make R (target/generated-sources/r) and the resources that Robolectric
# loads (target/resources.ap_).
set -e
cd "$(dirname "$0")"
T=target
rm -rf $T/aar $T/generated-sources/r
mkdir -p $T/aar $T/classes $T/generated-sources/r
RES=()
PACKAGES=()
for aar in $T/aars/*.aar; do
    name=$(basename "$aar" .aar)
    unzip -q -o "$aar" -d $T/aar/$name
    [ -f $T/aar/$name/classes.jar ] && unzip -q -o $T/aar/$name/classes.jar -d $T/classes
    if [ -d $T/aar/$name/res ] && [ -n "$(ls -A $T/aar/$name/res)" ]; then
        RES+=(-S $T/aar/$name/res)
        PACKAGES+=($(sed -n 's/.*package="\([^"]*\)".*/\1/p' $T/aar/$name/AndroidManifest.xml | head -1))
    fi
done
EXTRA=$(IFS=:; echo "${PACKAGES[*]}")
aapt package -f -m --auto-add-overlay \
    -M src/main/AndroidManifest.xml -S src/main/res "${RES[@]}" -A src/main/assets \
    -I /usr/share/android-framework-res/framework-res.apk \
    -J $T/generated-sources/r -F $T/resources.ap_ --extra-packages "$EXTRA"
# Robolectric lists an asset folder's subfolders only where the package holds an entry for each.
python3 - $T/resources.ap_ <<'PY'
import sys, zipfile
with zipfile.ZipFile(sys.argv[1], 'a') as ap:
    names = ap.namelist()
    folders = {n[:i + 1] for n in names if n.startswith('assets/') for i, c in enumerate(n) if c == '/'}
    for folder in sorted(folders - set(names)):
        ap.writestr(folder, b'')
PY
