#!/usr/bin/env bash
# The Android part of the Maven build (pom.xml runs it in generate-sources):
#  1. unpacks every AAR that maven-dependency-plugin copied to target/aar/{main,test}, and puts its classes.jar
#     (and libs/*.jar) into target/classes (test AARs into target/test-classes), i.e. on kotlinc's, javac's and
#     surefire's class paths;
#  2. links the app's resources and the libraries' with Debian's aapt (Android 10's) into target/resources.ap_,
#     the resource package Robolectric loads, and generates the libraries' R classes (their classes.jar holds none);
#  3. writes the test_config.properties through which Robolectric finds the manifest and that package.
# Usage: build/android.sh <target dir>
set -euo pipefail
target=$(realpath "$1")
here=$(cd "$(dirname "$0")/.." && pwd)
framework=/usr/share/android-framework-res/framework-res.apk
unpacked=$target/aar-unpacked
gen=$target/generated-sources/r
rm -rf "$unpacked" "$gen" "$target/aapt"
mkdir -p "$unpacked" "$gen" "$target/aapt" "$target/classes" "$target/test-classes"

res_args=()
packages=()
for kind in main test; do
    classes=$target/classes
    [ "$kind" = test ] && classes=$target/test-classes
    for aar in "$target/aar/$kind"/*.aar; do
        [ -e "$aar" ] || continue
        dir=$unpacked/$(basename "$aar" .aar)
        unzip -q -o "$aar" -d "$dir"
        for jar in "$dir/classes.jar" "$dir"/libs/*.jar; do
            [ -f "$jar" ] && unzip -q -o "$jar" -d "$classes"
        done
        # Only the libraries with resources of their own get linked and an R class.
        if [ -d "$dir/res" ] && [ -s "$dir/R.txt" ]; then
            # aapt v1 rejects three things of these libraries: qualifier folders of API 31 and up,
            # <id name="x"/> (older aapt knows only <item type="id">), and android:lStar (API 31), which
            # androidx.core's ColorStateListItem declares: there it becomes a local attr of the same R name.
            find "$dir/res" -maxdepth 1 -type d -regex '.*-v\(3[1-9]\|[4-9][0-9]\)\(-.*\)?$' -exec rm -rf {} +
            find "$dir/res" -name '*.xml' -path '*/values*' -exec sed -i \
                -e 's#<id name="\([^"]*\)"\s*/>#<item name="\1" type="id"/>#g' \
                -e 's#<attr name="android:lStar"\s*/>#<attr name="android_lStar" format="float"/>#g' {} +
            find "$dir/res" -name '*.xml' -exec sed -i -e 's# android:lStar="[^"]*"##g' {} +
            res_args+=(-S "$dir/res")
            packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)")
        fi
    done
done

# The manifest as aapt v1 reads it: without attributes newer than API 29, and with the activity that
# Compose's test rule starts (ui-test-manifest's declaration, which a merged manifest would bring).
manifest=$target/aapt/AndroidManifest.xml
sed -e '/android:dataExtractionRules=/d' -e 's# android:foregroundServiceType="[^"]*"##' \
    -e 's#</application>#    <activity android:name="androidx.activity.ComponentActivity" android:exported="false" />\n    </application>#' \
    "$here/src/main/AndroidManifest.xml" > "$manifest"

assets=()
[ -d "$here/src/main/assets" ] && assets=(-A "$here/src/main/assets")
aapt package -f -m --auto-add-overlay \
    -M "$manifest" -I "$framework" \
    -S "$here/src/main/res" "${res_args[@]}" "${assets[@]}" \
    -J "$gen" --extra-packages "$(IFS=:; echo "${packages[*]}")" \
    -F "$target/resources.ap_"
# The app's own R.java is committed (src/main/java): aapt's copy only checks that the ids agree.
mv "$gen/qa/tab/walkietalkie/R.java" "$target/aapt/R.java"

mkdir -p "$target/test-classes/com/android/tools"
cat > "$target/test-classes/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$manifest
android_resource_apk=$target/resources.ap_
android_custom_package=qa.tab.walkietalkie
PROPS
