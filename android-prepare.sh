#!/bin/sh
# Called by exec-maven-plugin in generate-sources, after maven-dependency-plugin copied every AAR
# (see pom.xml) to target/aars/. Puts the AARs' classes into target/classes, builds the resource
# table target/resources.ap_ with Debian's aapt, and compiles the libraries' R classes.
set -eu
T=target; CLS=$T/classes; GEN=$T/r-gen; APP=com/syvefen/readerslauncher
FW=/usr/share/android-framework-res/framework-res.apk
unz() { if command -v unzip >/dev/null; then unzip -qo "$1" -d "$2"; else (cd "$2" && jar xf "$OLDPWD/$1"); fi; }
mkdir -p "$CLS"; rm -rf "$GEN"; mkdir -p "$GEN"
RES=""; PKGS=""
for f in "$T"/aars/*.aar; do
  d=${f%.aar}; rm -rf "$d"; mkdir -p "$d"; unz "$f" "$d"
  for j in "$d"/classes.jar "$d"/libs/*.jar; do [ -f "$j" ] && unz "$j" "$CLS"; done
  if [ -d "$d/res" ]; then
    # aapt v1 (API 29 framework) rejects aapt2's <id name=".."/> shorthand and android:lStar (API 31)
    find "$d/res" -path '*/values*/*.xml' -exec sed -i -e 's/<id name=/<item type="id" name=/g' \
      -e '/<attr name="android:lStar"\/>/d' {} +
    RES="$RES -S $d/res"
  fi
  PKGS="$PKGS:$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -n1)"
done
# One resource table for app + libraries; R classes for every library package (ids = this table's).
aapt package -f -m --auto-add-overlay --non-constant-id -M src/main/AndroidManifest.xml \
  -S src/main/res $RES -I "$FW" -J "$GEN" --extra-packages "${PKGS#:}" -F "$T/resources.ap_"
# The app's own R.java is checked in (decimal ids): fail if it disagrees with the ids aapt gave
# (res/values/public.xml pins them).
grep -o 'int [A-Za-z0-9_]* *= *[0-9]*;' src/main/java/$APP/R.java | tr -d ' ;' | sed 's/^int//' |
  while IFS== read -r k v; do
    grep -q "int $k=$(printf '0x%08x' "$v");" "$GEN/$APP/R.java" || { echo "R.java stale: $k" >&2; exit 1; }
  done
rm "$GEN/$APP/R.java"
javac -nowarn -d "$CLS" $(find "$GEN" -name R.java)
# Kotlin compiles a copy of src/main/java without the files that stay out of the build.
rm -rf "$T/kotlin-src"; cp -r src/main/java "$T/kotlin-src"
grep -v '^#' build-excludes.txt | while read -r f; do [ -n "$f" ] && rm "$T/kotlin-src/$f"; done
