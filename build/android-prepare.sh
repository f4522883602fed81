#!/usr/bin/env bash
# Android glue for the Maven build (runs in generate-sources):
#  1. unpacks the AAR dependencies that copy-dependencies put in target/aars/{main,test}: their classes
#     (and Kotlin module files) go to target/classes or target/test-classes, their res/ to the link below;
#  2. links src/main/res and every AAR's res with Debian's aapt2 against framework-res.apk, writing
#     target/app.ap_ (read by Robolectric) and R.java for the app, the AARs' packages and the two
#     platform UI packages whose R the code imports;
#  3. copies src/main/java to target/src-build less the files named in build/excluded-sources.txt.
set -euo pipefail
target="$1"; framework="$2"; appPackage="$3"
aapt2="$(command -v aapt2 || true)"
[ -n "$aapt2" ] || { echo "aapt2 missing: apt-get install -y aapt android-framework-res" >&2; exit 1; }
[ -f "$framework" ] || { echo "$framework missing: apt-get install -y android-framework-res" >&2; exit 1; }

extract() { # zip dir [patterns...]
  local zip="$1" dir="$2"; shift 2
  if command -v unzip >/dev/null; then unzip -qo "$zip" "$@" -d "$dir" 2>/dev/null || true
  else (cd "$dir" && jar xf "$zip" "$@" 2>/dev/null) || true; fi
}

packages="com.norletor.board.commonui:com.norletor.homescreen.ui"
resZips=()
mkdir -p "$target/res-flat" "$target/classes" "$target/test-classes"
for kind in main test; do
  out="$target/classes"; [ "$kind" = test ] && out="$target/test-classes"
  for aar in "$target/aars/$kind"/*.aar; do
    [ -e "$aar" ] || continue
    d="${aar%.aar}"; sum="$(sha1sum "$aar" | cut -d' ' -f1)"
    if [ "$(cat "$d.sha1" 2>/dev/null)" != "$sum" ]; then
      rm -rf "$d" "$d.res.zip"; mkdir -p "$d"; extract "$(realpath "$aar")" "$d"
      for jar in "$d/classes.jar" "$d"/libs/*.jar; do
        [ -f "$jar" ] || continue
        tmp="$d.classes"; rm -rf "$tmp"; mkdir -p "$tmp"; extract "$(realpath "$jar")" "$tmp"
        find "$tmp/META-INF" -type f ! -name '*.kotlin_module' -delete 2>/dev/null || true
        cp -r "$tmp"/. "$out"/; rm -rf "$tmp"
      done
      echo "$sum" > "$d.sha1"
    fi
    [ "$kind" = main ] || continue
    pkg="$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)"
    [ -n "$pkg" ] && packages="$packages:$pkg"
    if [ -d "$d/res" ] && [ -n "$(ls -A "$d/res")" ]; then
      [ -f "$d.res.zip" ] || "$aapt2" compile --dir "$d/res" -o "$d.res.zip"
      resZips+=("$d.res.zip")
    fi
  done
done

rm -f "$target/app-res.zip"
if [ -d src/main/res ]; then "$aapt2" compile --dir src/main/res -o "$target/app-res.zip"; fi
rm -rf "$target/generated-sources/r"; mkdir -p "$target/generated-sources/r"
appRes=(); [ -f "$target/app-res.zip" ] && appRes=(-R "$target/app-res.zip")
"$aapt2" link -I "$framework" --manifest src/main/AndroidManifest.xml --auto-add-overlay \
  --custom-package "$appPackage" --extra-packages "$packages" \
  --java "$target/generated-sources/r" -o "$target/app.ap_" "${resZips[@]}" "${appRes[@]}"

rm -rf "$target/src-build"; cp -a src/main/java "$target/src-build"
grep -v '^\s*\(#\|$\)' build/excluded-sources.txt 2>/dev/null | while read -r f; do
  rm -f "$target/src-build/$f"
done
