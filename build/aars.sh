#!/usr/bin/env bash
# Run by the pom in generate-sources: bash build/aars.sh FRAMEWORK_RES "MAIN_AARS" "TEST_AARS"
# Unpacks each AAR under target/aars/, puts its classes into target/classes (test AARs into
# target/test-classes), then runs aapt once to make R for the app and every library package and the
# resource package (target/resources.ap_) that Robolectric loads.
set -euo pipefail
framework=$1
mkdir -p target/aars target/classes target/test-classes target/generated-sources/r

unpack() { # AAR, classes folder
    local dir=target/aars/$(basename "$1" .aar)
    rm -rf "$dir" && mkdir -p "$dir" && unzip -qo "$1" -d "$dir"
    for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
        [ -f "$jar" ] && unzip -qo "$jar" -d "$2" -x 'META-INF/*'
    done
    # aapt 1 takes an id only as <item type="id" .../>.
    if [ -f "$dir/res/values/values.xml" ]; then
        sed -i 's#<id name="\([^"]*\)"\s*/>#<item type="id" name="\1"/>#g' "$dir/res/values/values.xml"
    fi
}
args=() packages=()
for aar in $2; do
    unpack "$aar" target/classes
    dir=target/aars/$(basename "$aar" .aar)
    [ -d "$dir/res" ] && args+=(-S "$dir/res")
    packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)")
done
for aar in $3; do unpack "$aar" target/test-classes; done
extra=$(IFS=:; echo "${packages[*]}")
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res "${args[@]}" \
    -I "$framework" -J target/generated-sources/r -F target/resources.ap_ --extra-packages "$extra"
