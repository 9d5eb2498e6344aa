#!/usr/bin/env bash
# Unpacks the support library AARs (their classes and res), then makes R and the resource
# package that Robolectric reads with Debian's aapt. Called by Maven in generate-sources.
set -euo pipefail
target="$1"
root="$(cd "$(dirname "$0")/.." && pwd)"
mkdir -p "$target/classes" "$target/test-classes/com/android/tools" "$target/generated-sources/r" "$target/aar/res"
res_args=()
for aar in "$target"/aar/compile/*.aar "$target"/aar/test/*.aar; do
    name="$(basename "$aar" .aar)"
    scope="$(basename "$(dirname "$aar")")"
    [ "$scope" = test ] && [ -f "$target/aar/compile/$name.aar" ] && continue
    out="$target/aar/unpacked/$name"
    rm -rf "$out" && mkdir -p "$out"
    unzip -q -o "$aar" -d "$out"
    classes="$target/classes"
    [ "$scope" = test ] && classes="$target/test-classes"
    [ -f "$out/classes.jar" ] && unzip -q -o "$out/classes.jar" -d "$classes"
    if [ "$scope" = compile ] && [ -d "$out/res" ] && [ -n "$(ls -A "$out/res")" ]; then
        res_args+=(-S "$out/res")
    fi
done
aapt package -f -m --auto-add-overlay \
    -M "$root/src/main/AndroidManifest.xml" -S "$root/src/main/res" "${res_args[@]}" \
    -I /usr/share/android-framework-res/framework-res.apk \
    -J "$target/generated-sources/r" -F "$target/resources.ap_" \
    --extra-packages android.support.v7.recyclerview:android.support.compat:android.support.coordinatorlayout
cat > "$target/test-classes/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$root/src/main/AndroidManifest.xml
android_resource_apk=$target/resources.ap_
android_custom_package=com.aldetro.adam_rafat
PROPS
