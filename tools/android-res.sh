#!/bin/bash
# Run by Maven (exec-maven-plugin, phase generate-sources) in the project folder, after
# maven-dependency-plugin copied every AAR to target/aar; $1 = the test class path (for ASM). It
#  - unpacks each AAR's classes.jar (and libs/*.jar) into target/classes, which is on the
#    compile and the test class path (Maven itself puts no AAR on a class path);
#  - links src/main/res with every AAR's res/ using Debian's aapt (v1) against the API 29
#    framework-res.apk: target/app.ap_ (read by Robolectric, see
#    src/test/resources/com/android/tools/test_config.properties) and
#    target/generated-sources/r/**/R.java (one R per package, all with the same ids: the app's
#    own com.cyvibex.app, com.cyvibex.core and com.belrenia.core, and each library's);
#  - fetches the raw resources bulma_min and vue_min (SourceFragment) from the npm registry's
#    bulma and vue 2 packages into target/npm-res, which is not committed.
set -euo pipefail
T=target
# nothing changed since the last run: keep its output (and spare javac the R classes)
if [ -f "$T/app.ap_" ] && [ -z "$(find pom.xml tools src/main/AndroidManifest.xml src/main/res \
      $(ls -d src/main/assets 2>/dev/null) "$T/aar" -newer "$T/app.ap_" | head -1)" ]; then
  echo "android-res: up to date"; exit 0
fi
stale=$(ls "$T/aar" | sed -E 's/-[0-9].*//' | sort | uniq -d)
[ -z "$stale" ] || { echo "android-res: two versions of $stale in $T/aar: run mvn clean" >&2; exit 1; }
if [ ! -s "$T/npm-res/raw/vue_min.js" ]; then
  rm -rf "$T/npm" && mkdir -p "$T/npm" "$T/npm-res/raw"
  (cd "$T/npm" && npm pack --silent bulma@0.9.4 vue@2.7.16 > /dev/null)
  tar -xzf "$T"/npm/bulma-*.tgz -O package/css/bulma.min.css > "$T/npm-res/raw/bulma_min.css"
  tar -xzf "$T"/npm/vue-*.tgz -O package/dist/vue.min.js > "$T/npm-res/raw/vue_min.js"
fi
rm -rf "$T/aar-x" "$T/generated-sources/r" "$T/assets"
mkdir -p "$T/aar-x" "$T/generated-sources/r" "$T/assets" "$T/classes"
[ -d src/main/assets ] && cp -r src/main/assets/. "$T/assets/"
res=(-S "$T/npm-res") pkgs=(com.cyvibex.core com.belrenia.core)
for aar in "$T"/aar/*.aar; do
  d="$T/aar-x/$(basename "$aar" .aar)"
  unzip -qo "$aar" -d "$d"
  pkg=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)
  if [[ $pkg != androidx.* ]] && unzip -p "$d/classes.jar" | grep -a 'android/support/' > /dev/null; then
    # a third-party library built against the old support library: point it at AndroidX
    java -cp "$1" tools/Jetify.java "$d/classes.jar" "$d/jetified.jar"
    mv "$d/jetified.jar" "$d/classes.jar"
  fi
  unzip -qo "$d/classes.jar" -d "$T/classes"
  for j in "$d"/libs/*.jar; do [ -f "$j" ] && unzip -qo "$j" -d "$T/classes"; done
  hasres=$([ -d "$d/res" ] && [ -n "$(ls -A "$d/res")" ] && echo y || true)
  [ -n "$hasres" ] && res+=(-S "$d/res")
  { [ -n "$hasres" ] || [ -s "$d/R.txt" ]; } && pkgs+=("$pkg")
  [ -d "$d/assets" ] && cp -r "$d/assets/." "$T/assets/"
done
# aapt v1 does not read three things that aapt2-era AARs contain: <id name=".."/>,
# a format on a reference to an android: attribute, and @id/ before its @+id/ in a layout.
if compgen -G "$T/aar-x/*/res/values*/*.xml" > /dev/null; then
  sed -i -E 's#<id name="([^"]*)"\s*/>#<item type="id" name="\1"/>#g; s#<attr format="[^"]*" name="android:#<attr name="android:#g' "$T"/aar-x/*/res/values*/*.xml
fi
if compgen -G "$T/aar-x/*/res/layout*/*.xml" > /dev/null; then
  sed -i 's#"@id/#"@+id/#g' "$T"/aar-x/*/res/layout*/*.xml
fi
aapt package -f -m --auto-add-overlay \
  -M src/main/AndroidManifest.xml -S src/main/res "${res[@]}" -A "$T/assets" \
  -I /usr/share/android-framework-res/framework-res.apk \
  --extra-packages "$(IFS=:; echo "${pkgs[*]}")" \
  -J "$T/generated-sources/r" -F "$T/app.ap_"
