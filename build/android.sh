#!/usr/bin/env bash
# Run by the build (generate-sources): unpacks each AAR that target/aars holds, puts its classes in
# target/classes (those of target/test-aars in target/test-classes), makes R for the app and every
# library and the resource apk with aapt, and tells Robolectric where the apk and manifest are.
set -euo pipefail
t=target
rm -rf "$t/aar" "$t/generated-sources/r"
mkdir -p "$t/aar" "$t/classes" "$t/generated-sources/r" "$t/test-classes/com/android/tools"
res=(-S src/main/res)
pkgs=()
for aar in "$t"/aars/*.aar; do
  d="$t/aar/$(basename "$aar" .aar)"
  unzip -qo "$aar" -d "$d"
  for jar in "$d"/classes.jar "$d"/libs/*.jar; do
    [ -f "$jar" ] && unzip -qo "$jar" -d "$t/classes" -x 'META-INF/*'
  done
  if [ -d "$d/res" ]; then
    # Debian's aapt reads ids only as <item type="id"> and knows no android:lStar (API 31).
    find "$d/res" -name '*.xml' -path '*values*' -exec sed -i \
      -e 's|<id name=\("[^"]*"\) */>|<item type="id" name=\1/>|g' -e '/android:lStar/d' {} +
    res+=(-S "$d/res")
    pkgs+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)")
  fi
done
for aar in "$t"/test-aars/*.aar; do
  unzip -p "$aar" classes.jar > "$t/test.jar" && unzip -qo "$t/test.jar" -d "$t/test-classes" -x 'META-INF/*'
done
rm -f "$t/test.jar"
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml \
  -I /usr/share/android-framework-res/framework-res.apk "${res[@]}" \
  --extra-packages "$(IFS=:; echo "${pkgs[*]}")" -J "$t/generated-sources/r" -F "$t/resources.apk"
cat > "$t/test-classes/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_resource_apk=$PWD/$t/resources.apk
android_custom_package=com.evrorex.startup
PROPS
