#!/usr/bin/env bash
# Puts the AARs' classes on the class path and makes the R classes with Debian's aapt.
# Called by the pom in generate-sources: android-classes.sh <project dir> <target dir>
set -euo pipefail
base="$1"; target="$2"
framework=/usr/share/android-framework-res/framework-res.apk
stamp="$target/android-classes.stamp"
inputs=$(cat "$base/pom.xml" "$base/src/main/AndroidManifest.xml" "$0"; find "$base/src/main/res" -type f -exec cat {} + 2>/dev/null || true)
sum=$(printf '%s' "$inputs" | sha1sum | cut -d' ' -f1)
if [ -f "$stamp" ] && [ "$(cat "$stamp")" = "$sum" ]; then exit 0; fi

rm -rf "$target/aar-classes" "$target/aar-res" "$target/r-src" "$target/r-classes"
res_args=()
packages=()
for scope in main test; do
  out="$target/aar-classes/$scope"
  mkdir -p "$out"
  for aar in "$target/aars/$scope"/*.aar; do
    [ -e "$aar" ] || continue
    name=$(basename "$aar" .aar)
    [ "$scope" = test ] && [ -e "$target/aars/main/$name.aar" ] && continue
    work="$target/aar-res/$name"
    mkdir -p "$work"
    unzip -qo "$aar" 'classes.jar' 'libs/*.jar' 'res/*' 'R.txt' 'AndroidManifest.xml' -d "$work" 2>/dev/null || true
    for jar in "$work/classes.jar" "$work"/libs/*.jar; do
      [ -f "$jar" ] && unzip -qo "$jar" -x "META-INF/*" -d "$out" 2>/dev/null || true
      [ -f "$jar" ] && unzip -qo "$jar" 'META-INF/*.kotlin_module' -d "$out" 2>/dev/null || true
    done
    if [ -s "$work/R.txt" ]; then
      pkg=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$work/AndroidManifest.xml" | head -1)
      [ -n "$pkg" ] && packages+=("$pkg")
    fi
    if [ -d "$work/res" ]; then
      find "$work/res" -name '*.xml' -exec sed -i \
        -e 's#<id name="\([^"]*\)"\s*/>#<item name="\1" type="id"/>#g' \
        -e '/<attr name="android:lStar"\s*\/>/d' {} +
      res_args+=(-S "$work/res")
    fi
  done
done

own_res=()
[ -d "$base/src/main/res" ] && own_res=(-S "$base/src/main/res")
mkdir -p "$target/r-src" "$target/r-classes"
extra=$(printf '%s\n' "${packages[@]}" | sort -u | paste -sd:)
aapt package -f -m --non-constant-id --auto-add-overlay \
  -M "$base/src/main/AndroidManifest.xml" -I "$framework" \
  "${own_res[@]}" "${res_args[@]}" \
  -J "$target/r-src" --extra-packages "$extra" -F "$target/resources.ap_"

# androidx.core reads ColorStateListItem_android_lStar, which API 29's framework lacks.
core_r="$target/r-src/androidx/core/R.java"
if [ -f "$core_r" ]; then
  sed -i 's/public static int ColorStateListItem_lStar=\([0-9]*\);/&\n            public static int ColorStateListItem_android_lStar=\1;/' "$core_r"
fi
find "$target/r-src" -name R.java > "$target/r-sources.txt"
javac -nowarn -encoding UTF-8 -d "$target/r-classes" @"$target/r-sources.txt"
echo "$sum" > "$stamp"
