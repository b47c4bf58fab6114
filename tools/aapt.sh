#!/usr/bin/env bash
# Unpacks the AARs that Maven copied to target/aar (see pom.xml) and runs Debian's aapt over the app's
# resources and theirs:
# R for the manifest's package, for every other package whose R the code imports or uses bare, and for
# each AAR's own package; the resource APK and the config through which Robolectric reads it.
set -euo pipefail
FRAMEWORK=${1:-/usr/share/android-framework-res/framework-res.apk}
cd "$(dirname "$0")/.."
T=$(realpath -m "${2:-target}")
GEN=$T/generated-sources/r
mkdir -p "$GEN" "$T/classes" "$T/test-classes/com/android/tools"

res=(-S src/main/res)
pkgs=()
for a in "$T"/aar/*.aar; do
  d=${a%.aar}/
  [ "$d" -nt "$a" ] || { rm -rf "$d"; unzip -qo "$a" 'classes.jar' 'libs/*' 'res/*' AndroidManifest.xml -d "$d" 2>/dev/null || [ -f "${d}AndroidManifest.xml" ]; }
  # the AARs' classes: test ones beside the tests, the others into target/classes
  dest=$T/classes
  case "$d" in *monitor*) dest=$T/test-classes;; esac
  for j in "$d"classes.jar "$d"libs/*.jar; do
    [ -f "$j" ] && unzip -qo "$j" -d "$dest" -x "META-INF/*" >/dev/null 2>&1
  done
  if [ -d "${d}res" ] && [ -n "$(ls -A "${d}res")" ]; then res+=(-S "${d}res"); fi
  p=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "${d}AndroidManifest.xml" | head -1)
  [ -n "$p" ] && pkgs+=("$p")
done
# R imported by the code, and the packages that use R bare
while read -r p; do pkgs+=("$p"); done < <(
  { grep -rhoE '^import [A-Za-z0-9_.]+\.R;' src/main/java stubs 2>/dev/null | sed -E 's/^import (.*)\.R;/\1/'
    grep -rlE '(^|[^.A-Za-z0-9_])R\.[a-z]+\.' src/main/java stubs 2>/dev/null | xargs -r grep -L '^import .*\.R;' \
      | xargs -r sed -n 's/^package \([A-Za-z0-9_.]*\);.*/\1/p'; } | sort -u)
app=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' src/main/AndroidManifest.xml | head -1)
extra=$(printf '%s\n' "${pkgs[@]}" | grep -vx "$app" | sort -u | paste -sd: -)

assets=()
[ -d src/main/assets ] && assets=(-A src/main/assets)
aapt package -f -m --auto-add-overlay -I "$FRAMEWORK" -M src/main/AndroidManifest.xml "${res[@]}" "${assets[@]}" \
  --extra-packages "$extra" -J "$GEN" -F "$T/resources.ap_"

root=$(pwd)
cat > "$T/test-classes/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$root/src/main/AndroidManifest.xml
android_merged_assets=$root/src/main/assets
android_resource_apk=$T/resources.ap_
android_custom_package=$app
PROPS
