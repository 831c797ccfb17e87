#!/usr/bin/env bash
# Run by Maven: unpacks the AARs in target/aar (classes into target/classes) and links all
# resources with Debian's aapt into target/resources.ap_ and the R classes.
set -euo pipefail
cd "$(dirname "$0")"
capacitor=node_modules/@capacitor/android/capacitor/src/main
out=target/generated-sources/r
mkdir -p target/classes target/assets "$out"
resources=(-S src/main/res -S "$capacitor/res")
packages=com.getcapacitor.android
for aar in target/aar/*.aar; do
    dir=${aar%.aar}
    rm -rf "$dir"
    unzip -qo "$aar" classes.jar "res/*" AndroidManifest.xml -d "$dir" 2>/dev/null || true
    [ -f "$dir/classes.jar" ] && unzip -qo "$dir/classes.jar" -d target/classes -x "META-INF/*" 2>/dev/null || true
    [ -d "$dir/res" ] || continue
    find "$dir/res" -path '*/values*' -name '*.xml' -exec sed -i \
        -e '/name="android:lStar"/d' \
        -e 's/<id name="\([^"]*\)"\s*\/>/<item type="id" name="\1"\/>/g' {} +
    package=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml")
    [ "$package" = androidx.coordinatorlayout ] || packages+=":$package"
    resources+=(-S "$dir/res")
done
cp -r "$capacitor/assets/." target/assets/
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml "${resources[@]}" \
    -I /usr/share/android-framework-res/framework-res.apk --extra-packages "$packages" \
    -A target/assets -J "$out" -F target/resources.ap_
# src/main/java holds the app's R with its fixed ids
rm "$out/com/welbetec/todo/R.java"
