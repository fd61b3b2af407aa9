#!/usr/bin/env bash
# Maven's generate-sources step: unpacks the AARs that copy-dependencies put in target/aar, links their
# resources and the app's with Debian's aapt2, compiles the R classes and writes Robolectric's test config.
set -euo pipefail
cd "$(dirname "$0")"
T=$PWD/target
rm -rf "$T/aar-x" "$T/flat" "$T/r"
mkdir -p "$T/aar-x" "$T/flat" "$T/r" "$T/classes" "$T/test-classes/com/android/tools"
flats=() packages=()
for aar in "$T"/aar/*.aar; do
    name=$(basename "$aar" .aar) && dir=$T/aar-x/$name && mkdir "$dir"
    (cd "$dir" && jar xf "$aar")
    case $name in monitor-*|espresso-*) dest=$T/test-classes ;; *) dest=$T/classes ;; esac
    for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
        [ -f "$jar" ] && (cd "$dest" && jar xf "$jar")
    done
    if [ -d "$dir/res" ]; then
        aapt2 compile --dir "$dir/res" -o "$T/flat/$name.zip" && flats+=(-R "$T/flat/$name.zip")
    fi
    if [ -s "$dir/R.txt" ]; then
        packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml")")
    fi
done
aapt2 compile --dir src/main/res -o "$T/flat/app.zip"
aapt2 link -I /usr/share/android-framework-res/framework-res.apk --manifest src/main/AndroidManifest.xml \
    --auto-add-overlay "${flats[@]}" -R "$T/flat/app.zip" -A src/main/assets --java "$T/r" \
    --extra-packages "$(IFS=:; echo "${packages[*]}")" -o "$T/app.apk"
javac -nowarn -d "$T/classes" $(find "$T/r" -name R.java)
cat > "$T/test-classes/com/android/tools/test_config.properties" <<EOF
android_merged_assets=$PWD/src/main/assets
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_resource_apk=$T/app.apk
android_custom_package=deco.craftiee.mmodd55
EOF
