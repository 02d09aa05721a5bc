#!/usr/bin/env bash
# Resource step of the Maven build (generate-sources): unpacks the AARs that Maven copied to
# target/aars, puts their classes at the head of the class path, links the app's and the
# libraries' resources with Debian's aapt into R.java and target/resources.ap_, and writes the
# config through which Robolectric finds them.
set -euo pipefail
cd "$(dirname "$0")"
T=$PWD/target; A=$T/aars; U=$A/unpacked
rm -rf "$U" "$T/generated-sources/r"
mkdir -p "$U" "$A/ids/values" "$T/classes" "$T/test-classes/com/android/tools" "$T/generated-sources/r"
res=(); pkgs=(); : > "$A/ids.txt"
for scope in main test; do
  for aar in "$A/$scope"/*.aar; do
    name=$(basename "$aar" .aar)
    [ "$scope" = test ] && [ -f "$A/main/$name.aar" ] && continue
    d=$U/$name; unzip -qo "$aar" -d "$d"
    out=$T/classes; [ "$scope" = test ] && out=$T/test-classes
    for jar in "$d"/classes.jar "$d"/libs/*.jar; do
      [ -f "$jar" ] && unzip -qo "$jar" -d "$out"
    done
    [ "$scope" = test ] && continue
    if [ -d "$d/res" ]; then
      for f in "$d"/res/values*/*.xml; do
        [ -f "$f" ] || continue
        sed -i -E 's#<id name="([^"]+)"[[:space:]]*/>#<item type="id" name="\1"/>#g' "$f"
        sed -i -E 's#(<attr name="android:[^"]+")[[:space:]]+format="[^"]*"#\1#g' "$f"
        sed -i -E 's#<attr format="[^"]*" (name="android:[^"]+")#<attr \1#g' "$f"
      done
      res+=(-S "$d/res")
    fi
    if [ -s "$d/R.txt" ]; then
      pkgs+=("$(grep -o 'package="[^"]*"' "$d/AndroidManifest.xml" | head -1 | cut -d'"' -f2)")
      awk '$2 == "id" { print $3 }' "$d/R.txt" >> "$A/ids.txt"
    fi
  done
done
{ echo '<resources>'; sort -u "$A/ids.txt" | sed 's#.*#  <item type="id" name="&"/>#'; echo '</resources>'; } > "$A/ids/values/ids.xml"
aapt package -f -m --auto-add-overlay --no-version-vectors -M src/main/AndroidManifest.xml \
  -I /usr/share/android-framework-res/framework-res.apk -S src/main/res "${res[@]}" -S "$A/ids" \
  --extra-packages "$(IFS=:; echo "${pkgs[*]}")" -J "$T/generated-sources/r" -F "$T/resources.ap_"
cat > "$T/test-classes/com/android/tools/test_config.properties" <<PROPS
android_resource_apk=$T/resources.ap_
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_custom_package=com.lordeza.dhdealer
PROPS
