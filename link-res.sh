#!/usr/bin/env bash
# Run by mvn at generate-sources: unpacks the AARs that the pom fetched into target/aar and
# target/aar-test, links their resources and the app's with Debian's aapt into target/app.ap_,
# and compiles the app's R and one R per library into target/classes.
set -euo pipefail
cd "$(dirname "$0")/target"
rm -rf aars gen && mkdir -p aars gen classes test-classes
res=()
for aar in aar/*.aar aar-test/*.aar; do
  d=aars/$(basename "$aar" .aar)
  unzip -qo "$aar" -d "$d"
  case $aar in aar-test/*) out=test-classes ;; *) out=classes ;; esac
  unzip -qo "$d/classes.jar" -d $out
  [ -d "$d/res" ] && [ $out = classes ] || continue
  res+=(-S "$d/res")
  # aapt v1 takes neither <id name> in values, format on android: attrs, nor forward @id/ in layouts
  find "$d/res" -name '*.xml' -exec sed -i -E -e 's/<id name=/<item type="id" name=/g' \
    -e 's/<attr format="[^"]*" name="android:/<attr name="android:/g' {} +
  find "$d/res" -path '*/layout*' -name '*.xml' -exec sed -i 's#"@id/#"@+id/#g' {} +
done
aapt package -f -m --auto-add-overlay -M ../src/main/AndroidManifest.xml -S ../src/main/res "${res[@]}" \
  -I /usr/share/android-framework-res/framework-res.apk -J gen -F app.ap_ --output-text-symbols gen
for d in aars/*/; do
  pkg=$(grep -o -m1 'package="[^"]*"' "$d/AndroidManifest.xml" | cut -d'"' -f2)
  [ -s "$d/R.txt" ] || continue
  mkdir -p "gen/${pkg//.//}"
  # the library's symbols, with the values that aapt gave them in the app
  awk -v pkg="$pkg" 'NR == FNR { want[$2 " " $3]; next }
    ($2 " " $3) in want { v = $0; sub(/^[^ ]+ [^ ]+ [^ ]+ /, "", v); body[$2] = body[$2] "public static " $1 " " $3 " = " v ";\n" }
    END { print "package " pkg ";\npublic final class R {"; for (t in body) print "public static final class " t " {\n" body[t] "}"; print "}" }' \
    "$d/R.txt" gen/R.txt > "gen/${pkg//.//}/R.java"
done
javac -nowarn -encoding UTF-8 -d classes $(find gen -name R.java)
