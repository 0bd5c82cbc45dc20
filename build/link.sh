#!/bin/bash
# Puts the unpacked AARs into the build: their classes.jar into the class paths, and their res/
# linked with the app's own by Debian's aapt, which writes R.java for the app and every library.
set -e
target="$1"
classes="$target/classes"; testClasses="$target/test-classes"
mkdir -p "$classes" "$testClasses" "$target/generated-sources/r" "$target/assets"
resArgs=(-S src/main/res); packages=()
for file in "$target"/aar/*.aar "$target"/aar-test/*.aar; do
    [ -e "$file" ] || continue
    dir="${file%.aar}"; [ -d "$dir" ] && [ "$dir" -nt "$file" ] || { rm -rf "$dir"; unzip -qo "$file" -d "$dir"
        # This aapt predates the <id name=".."/> form of values files: give it the <item> form.
        [ -d "$dir/res" ] && find "$dir/res" -name '*.xml' -path '*values*' \
            -exec sed -i 's|<id name="\([^"]*\)"\s*/>|<item type="id" name="\1"/>|g' {} +; }
done
for aar in "$target"/aar/*/; do
    [ -f "$aar/classes.jar" ] && unzip -qo "$aar/classes.jar" -x 'META-INF/*' -d "$classes"
    if [ -d "$aar/res" ] && [ -n "$(ls -A "$aar/res")" ]; then
        resArgs+=(-S "$aar/res")
        packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$aar/AndroidManifest.xml" | head -1)")
    fi
done
for aar in "$target"/aar-test/*/; do
    [ -f "$aar/classes.jar" ] && unzip -qo "$aar/classes.jar" -x 'META-INF/*' -d "$testClasses"
done
assets=src/main/assets; [ -d "$assets" ] || assets="$target/assets"
extra=$(IFS=:; echo "${packages[*]}")
aapt package -f -m --auto-add-overlay --no-version-vectors \
    -M src/main/AndroidManifest.xml "${resArgs[@]}" -A "$assets" \
    -I /usr/share/android-framework-res/framework-res.apk \
    --extra-packages "$extra" -J "$target/generated-sources/r" -F "$target/resources.ap_"
mkdir -p "$testClasses/com/android/tools"
cat > "$testClasses/com/android/tools/test_config.properties" <<PROPS
android_resource_apk=$(realpath "$target/resources.ap_")
android_merged_manifest=$(realpath src/main/AndroidManifest.xml)
android_merged_assets=$(realpath "$assets")
android_custom_package=com.welriria.SNT
PROPS
