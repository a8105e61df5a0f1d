#!/usr/bin/env bash
# Run by Maven in generate-sources. Maven resolves the AAR libraries but puts none on a class path:
# this unpacks each one (listed by maven-dependency-plugin in target/aar-*.txt), extracts its
# classes into target/classes (test-only AARs into target/test-classes), then runs aapt once over
# the app's and the libraries' resources for every R class and the resource apk that Robolectric
# loads.
set -euo pipefail
cd "$(dirname "$0")/../.."
t=target
framework=/usr/share/android-framework-res/framework-res.apk
mkdir -p "$t/aar" "$t/classes" "$t/test-classes/com/android/tools" "$t/generated-sources/r"

compile_aars=$(tr ':' '\n' < "$t/aar-compile.txt")
res=() assets=() packages=() i=0
for aar in $(tr ':' '\n' < "$t/aar-test.txt"); do
  i=$((i + 1))
  dir="$t/aar/$i-$(basename "$aar" .aar)"
  rm -rf "$dir" && unzip -q -o "$aar" -d "$dir"
  out="$t/test-classes"
  grep -qxF "$aar" <<< "$compile_aars" && out="$t/classes"
  for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
    [ -f "$jar" ] && unzip -q -o "$jar" -d "$out"
  done
  [ -n "$(ls -A "$dir/res" 2>/dev/null)" ] && res+=(-S "$dir/res")
  [ -n "$(ls -A "$dir/assets" 2>/dev/null)" ] && assets+=(-A "$dir/assets")
  packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)")
done
extra=$(printf '%s\n' "${packages[@]}" | grep -vxF net.alvedex.tpapp | sort -u | paste -sd: -)

aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -I "$framework" \
  -J "$t/generated-sources/r" -F "$t/resources.ap_" \
  -S src/main/res "${res[@]}" -A src/main/assets "${assets[@]}" --extra-packages "$extra"

cat > "$t/test-classes/com/android/tools/test_config.properties" <<EOF
android_resource_apk=$PWD/$t/resources.ap_
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_custom_package=net.alvedex.tpapp
EOF
