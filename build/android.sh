#!/usr/bin/env bash
# Puts the support library's AARs on the class paths and makes R and the resource APK with aapt.
# Run by Maven (generate-sources) after the AARs are copied to target/aar/{main,test}.
# $1: the framework-res.apk that aapt links against.
set -euo pipefail
shopt -s nullglob
cd "$(dirname "$0")/.."
t=target
rm -rf $t/aar/unpacked $t/generated-sources/aapt
mkdir -p $t/aar/unpacked $t/classes $t/test-classes $t/generated-sources/aapt $t/aapt

res=() packages=()
unpack() { # $1: the AAR, $2: the class folder its classes.jar goes to
    local d=$t/aar/unpacked/$(basename "$1" .aar)
    mkdir -p "$d" && (cd "$d" && jar xf "../../../../$1")
    [ -f "$d/classes.jar" ] && (cd "$2" && jar xf "../aar/unpacked/$(basename "$d")/classes.jar" && rm -f META-INF/MANIFEST.MF)
    [ -n "$(ls -A "$d/res" 2>/dev/null)" ] && res+=(-S "$d/res")
    return 0
}
for aar in $t/aar/main/*.aar; do
    unpack "$aar" $t/classes
    packages+=("$(grep -o 'package="[^"]*"' "$t/aar/unpacked/$(basename "$aar" .aar)/AndroidManifest.xml" | cut -d'"' -f2)")
done
for aar in $t/aar/test/*.aar; do
    [ -e "$t/aar/main/$(basename "$aar")" ] || unpack "$aar" $t/test-classes
done

aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -I "$1" \
    -S src/main/res "${res[@]}" --extra-packages "$(IFS=:; echo "${packages[*]}")" \
    -J $t/generated-sources/aapt -F $t/aapt/resources.ap_
# aapt writes a Manifest class for each package; the committed in.zenravio.Manifest stays the only one.
find $t/generated-sources/aapt -name Manifest.java -delete
