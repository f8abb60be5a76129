#!/usr/bin/env bash
# Android build steps that Maven lacks: unpack the AARs onto the class paths (main or test) and run
# Debian's aapt to make R (app + libraries) and the resources APK that Robolectric reads.
set -euo pipefail
B=$1
cd "$(dirname "$0")/.."
FW=/usr/share/android-framework-res/framework-res.apk
rm -rf "$B/aar" "$B/generated-sources/r"
mkdir -p "$B/aar" "$B/aapt" "$B/classes" "$B/test-classes/com/android/tools" "$B/generated-sources/r"
res=(); pkgs=()
for f in "$B"/aars-all/*.aar; do
  n=$(basename "$f" .aar); d="$B/aar/$n"
  unzip -qo "$f" -d "$d"
  if [ -f "$B/aars-main/$n.aar" ]; then out="$B/classes"; else out="$B/test-classes"; fi
  [ -f "$d/classes.jar" ] && unzip -qo "$d/classes.jar" -d "$out"
  [ -f "$B/aars-main/$n.aar" ] || continue
  if [ -d "$d/res" ] && [ -n "$(ls -A "$d/res")" ]; then
    # aapt v1 takes neither the <id name=".."/> shorthand nor the API-34 android:lStar attribute
    find "$d/res" -name '*.xml' -path '*values*' -exec sed -i -E \
      -e 's#<id name="([^"]*)" */>#<item type="id" name="\1"/>#g' \
      -e 's#<attr name="android:lStar" */>#<attr name="lStar" format="float"/>#g' \
      -e '/<item name="android:lStar">/d' {} +
    res+=(-S "$d/res")
  fi
  p=$(sed -n -E 's/.*package="([^"]+)".*/\1/p' "$d/AndroidManifest.xml" | head -1)
  [ -n "$p" ] && pkgs+=("$p")
done
extra=$(IFS=:; echo "${pkgs[*]}")
# Debian's framework (API 29) predates the specialUse service type; aapt gets the manifest without it
sed 's/|specialUse//' src/main/AndroidManifest.xml > "$B/aapt/AndroidManifest.xml"
aapt package -f -m --auto-add-overlay --non-constant-id -I "$FW" -M "$B/aapt/AndroidManifest.xml" \
  -S src/main/res "${res[@]}" --extra-packages "$extra" -J "$B/generated-sources/r" -F "$B/resources.ap_"
cat > "$B/test-classes/com/android/tools/test_config.properties" <<P
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_resource_apk=$B/resources.ap_
android_custom_package=co.welriro.browser
P
