#!/usr/bin/env bash
# Run by Maven (pom.xml) in generate-sources: puts the classes of the AARs that
# maven-dependency-plugin copied onto the class paths, and makes R and the resource package
# (target/app.ap_) with Debian's aapt, for the app and for each AAR package that has resources.
# Needs the Debian packages aapt, android-framework-res and unzip.
set -euo pipefail
base=$1
target=$2
framework=/usr/share/android-framework-res/framework-res.apk

# each AAR's classes.jar and libs/*.jar: main ones beside the app's classes, test ones beside the tests'
unpack() { # kind classes-dir
    for aar in "$target/aar/$1"/*.aar; do
        [ -e "$aar" ] || continue
        out=$target/aar-unpacked/$1/$(basename "$aar" .aar)
        rm -rf "$out" && mkdir -p "$out" "$2"
        unzip -q -o "$aar" -d "$out"
        for jar in "$out"/classes.jar "$out"/libs/*.jar; do
            if [ -f "$jar" ]; then unzip -q -o "$jar" -d "$2"; fi
        done
    done
}
unpack main "$target/classes"
unpack test "$target/test-classes"

# the app's resources first, then each main AAR's non-empty res/, its package getting its own R
args=(-S "$base/src/main/res")
packages=()
for out in "$target"/aar-unpacked/main/*/; do
    [ -n "$(ls -A "$out/res" 2>/dev/null)" ] || continue
    args+=(-S "$out/res")
    packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$out/AndroidManifest.xml" | head -n 1)")
done
[ -d "$base/src/main/assets" ] && args+=(-A "$base/src/main/assets")
mkdir -p "$target/generated-sources/r"
aapt package -f -m --auto-add-overlay -M "$base/src/main/AndroidManifest.xml" "${args[@]}" \
    -I "$framework" -J "$target/generated-sources/r" \
    --extra-packages "$(IFS=:; echo "${packages[*]}")" -F "$target/app.ap_"

# where Robolectric finds the resource package and the manifest
mkdir -p "$target/test-classes/com/android/tools"
cat > "$target/test-classes/com/android/tools/test_config.properties" <<PROPS
android_resource_apk=$target/app.ap_
android_merged_manifest=$base/src/main/AndroidManifest.xml
android_custom_package=com.dalnolia.mp3sholawatmerdumenyentuhhatioffline
PROPS
