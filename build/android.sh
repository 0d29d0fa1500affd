#!/usr/bin/env bash
# Android build steps that Maven has no plugin for, run by pom.xml at generate-sources:
#  1. unpack each AAR's classes into target/classes (target/test-classes for androidx.test);
#  2. link src/main/res with the AARs' resources through Debian's aapt: R.java for cylerel.app and
#     each library package, and target/resources.ap_, which Robolectric loads (test_config.properties);
#  3. stage the sources: the first-commit files named in build/sources.txt, and every file added since
#     (EXTRA_SOURCES=FILE names more, to try a group of files before they join).
set -euo pipefail
cd "$(dirname "$0")/.."
T=${1:-target}
FRAMEWORK=/usr/share/android-framework-res/framework-res.apk
mkdir -p $T/classes $T/test-classes $T/aar-res $T/generated-sources/r

# 1 and the resource copies, once per AAR
pkgs=()
resdirs=()
# a build folder keeps the AARs of earlier versions: take the newest of each library
for aar in $(ls $T/aars/*.aar | sort -V | awk '{ k = $0; sub(/-[0-9][^-]*\.aar$/, "", k); last[k] = $0 } END { for (k in last) print last[k] }' | sort); do
  name=$(basename "$aar" .aar)
  x=$T/aar-x/$name
  if [ ! -f "$x/.unpacked" ] || [ "$aar" -nt "$x/.unpacked" ]; then
    rm -rf "$x"; mkdir -p "$x"
    unzip -qo "$aar" -d "$x"
    dest=$T/classes
    case "$name" in androidx.test.*) dest=$T/test-classes ;; esac
    for j in "$x"/classes.jar "$x"/libs/*.jar; do
      [ -f "$j" ] && unzip -qo "$j" -x 'META-INF/MANIFEST.MF' -d "$dest" 2>/dev/null || true
    done
    if [ -d "$x/res" ] && [ -n "$(ls -A "$x/res")" ]; then
      # aapt 1 refuses three forms that later tools accept: rewrite them in the copy.
      find "$x/res" -name '*.xml' -exec perl -0pi -e '
        s/<id\s+name="([^"]+)"\s*\/>/<item type="id" name="$1"\/>/g;
        s/(<attr\s+)format="[^"]*"\s+(name="android:[^"]+")/$1$2/g;
        s/(<attr\s+name="android:[^"]+")\s+format="[^"]*"/$1/g;
        s/"\@id\//"\@+id\//g;
        s/\s*<attr\s+name="android:lStar"\s*\/>//g;' {} +
    fi
    touch "$x/.unpacked"
  fi
  case "$name" in androidx.test.*) continue ;; esac
  if [ -d "$x/res" ] && [ -n "$(ls -A "$x/res")" ]; then
    resdirs+=(-S "$x/res")
    pkgs+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$x/AndroidManifest.xml" | head -1)")
  fi
done

# 2
rm -rf $T/generated-sources/r && mkdir -p $T/generated-sources/r
extra=$(IFS=:; echo "${pkgs[*]}")
aapt package -f -m --auto-add-overlay --no-version-vectors \
  -M src/main/AndroidManifest.xml -S src/main/res "${resdirs[@]}" \
  -I "$FRAMEWORK" --extra-packages "$extra" \
  -J $T/generated-sources/r -F $T/resources.ap_
# android:lStar (API 31; androidx.core's ColorStateListItem) is not in the API 29 framework aapt links against:
# its line was dropped from the copy above; put the attribute back into the generated styleable, by its id.
find $T/generated-sources/r -name R.java -exec perl -0pi -e '
  if (/int\[\] ColorStateListItem = \{([^}]*)\}/) {
    my @ids = map { hex } ($1 =~ /0x([0-9a-fA-F]+)/g);
    my @new = sort { $a <=> $b } (@ids, 0x01010647);
    my %pos; @pos{@new} = (0..$#new);
    my $list = join(", ", map { sprintf("0x%08x", $_) } @new);
    s/(int\[\] ColorStateListItem = \{)[^}]*\}/$1\n            $list\n        }/;
    s/(int ColorStateListItem_(\w+)\s*=\s*)(\d+)/$1.$pos{$ids[$3]}/ge;
    s/(public static final int ColorStateListItem_alpha)/public static final int ColorStateListItem_android_lStar = $pos{0x01010647};\n        $1/;
  }' {} +
mkdir -p $T/classes/com/android/tools
root=$(pwd)
cat > $T/classes/com/android/tools/test_config.properties <<PROPS
android_merged_manifest=$root/src/main/AndroidManifest.xml
android_resource_apk=$(cd $T && pwd)/resources.ap_
android_merged_assets=$root/src/main/assets
android_custom_package=cylerel.app
PROPS

# 3
rm -rf $T/src && mkdir -p $T/src
first=$(git rev-list --max-parents=0 HEAD | tail -n 1)
git ls-tree -r --name-only "$first" -- src/main/java | sort > $T/first-commit-files.txt
cat build/sources.txt ${EXTRA_SOURCES:-} | grep -v '^\s*\(#\|$\)' | sort -u > $T/listed-files.txt || true
{ find src/main/java -type f \( -name '*.java' -o -name '*.kt' \) | sort | comm -23 - $T/first-commit-files.txt
  comm -12 $T/listed-files.txt $T/first-commit-files.txt; } |
while read -r f; do
  rel=${f#src/main/java/}
  mkdir -p "$T/src/$(dirname "$rel")"
  ln -f "$f" "$T/src/$rel"
done
# EXTRA_TREES=DIR:DIR... : folders of classes waiting to join (package layout), staged too, for a trial build
for tree in $(echo "${EXTRA_TREES:-}" | tr ':' ' '); do
  (cd "$tree" && find . \( -name '*.java' -o -name '*.kt' \) -print) | while read -r f; do
    mkdir -p "$T/src/$(dirname "$f")"; rm -f "$T/src/$f"; cp "$tree/$f" "$T/src/$f"
  done
done
echo "android.sh: staged $(find $T/src -type f | wc -l) source files"
