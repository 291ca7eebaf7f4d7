#!/usr/bin/env bash
# Run by Maven (pom.xml). "main": unpacks the AARs, makes R and target/resources.ap_ with aapt and
# puts the AARs' classes into target/classes. "test": puts the classes of test-only AARs into
# target/test-classes.
set -euo pipefail
cd "$(dirname "$0")"
out=target/aar/unpacked
mkdir -p "$out" target/classes target/test-classes

unpack() { # aar, classes folder
    local dir="$out/$(basename "$1" .aar)"
    rm -rf "$dir" && mkdir -p "$dir" && unzip -q -o "$1" -d "$dir"
    for jar in "$dir/classes.jar" "$dir"/libs/*.jar; do
        [ -f "$jar" ] && unzip -q -o "$jar" -d "$2"
    done
    return 0
}

if [ "$1" = test ]; then
    for aar in target/aar/test/*.aar; do
        [ -f "target/aar/main/$(basename "$aar")" ] || unpack "$aar" target/test-classes
    done
    exit 0
fi

res=() packages=()
for aar in target/aar/main/*.aar; do
    unpack "$aar" target/classes
    dir="$out/$(basename "$aar" .aar)"
    # Debian's aapt (v1) reads neither <id name=".."/> nor a format on an android: attr in a styleable
    find "$dir/res" -path '*/values*' -name '*.xml' -exec sed -i -E \
        -e 's#<id name="([^"]*)"\s*/>#<item type="id" name="\1"/>#g' \
        -e 's#<attr format="[^"]*" name="(android:[^"]*)"#<attr name="\1"#g' \
        -e 's#<attr name="(android:[^"]*)" format="[^"]*"#<attr name="\1"#g' {} + 2>/dev/null || true
    [ -d "$dir/res" ] && res+=(-S "$dir/res")
    packages+=("$(sed -n -E 's/.*package="([^"]*)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)")
done

mkdir -p target/generated-sources/r
aapt package -f -m --auto-add-overlay -J target/generated-sources/r \
    -M src/main/AndroidManifest.xml -S src/main/res "${res[@]}" \
    --extra-packages "$(IFS=:; echo "${packages[*]}")" \
    -I "$2" -F target/resources.ap_
