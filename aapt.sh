#!/usr/bin/env bash
# Unpacks the AARs that Maven copied to $1/aars/{main,test}: their classes go to $1/aar-classes/{main,test},
# their res/ folders go through Debian's aapt with the app's own, which writes R for every package
# and the resource table $1/resources.ap_ that Robolectric reads.
set -euo pipefail
target=$1
base=$(cd "$(dirname "$0")" && pwd)
for scope in main test; do
    mkdir -p "$target/aar/$scope" "$target/aar-classes/$scope"
    for aar in "$target/aars/$scope"/*.aar; do
        [ -e "$aar" ] || continue
        dir="$target/aar/$scope/$(basename "$aar" .aar)"
        [ -d "$dir" ] && continue
        unzip -qo "$aar" -d "$dir"
        for jar in "$dir/classes.jar" "$dir"/libs/*.jar; do
            [ -e "$jar" ] && unzip -qo "$jar" -d "$target/aar-classes/$scope" -x 'META-INF/*'
        done
    done
done
res=(); packages=()
for dir in "$target/aar/main"/*/; do
    [ -d "$dir/res" ] || continue
    res+=(-S "$dir/res")
    packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)")
done
mkdir -p "$target/generated-sources/r"
aapt package -f -m --auto-add-overlay -M "$base/src/main/AndroidManifest.xml" -S "$base/src/main/res" "${res[@]}" \
    -A "$base/src/main/assets" -I /usr/share/android-framework-res/framework-res.apk \
    -J "$target/generated-sources/r" --extra-packages "$(IFS=:; echo "${packages[*]}")" -F "$target/resources.ap_"
