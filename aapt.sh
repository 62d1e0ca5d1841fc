#!/usr/bin/env bash
# Called by the pom in generate-sources: puts the AARs' classes on the classpath, links the
# resources with aapt2 against Debian's framework-res.apk, keeps the ids of the checked-in R.java
# and tells Robolectric where the linked resources are.
set -euo pipefail
cd "$(dirname "$0")"
T=target
FW=/usr/share/android-framework-res/framework-res.apk
rm -rf $T/aar-x $T/res $T/generated-sources/r
mkdir -p $T/aar-x $T/res $T/classes $T/test-classes/com/android/tools $T/generated-sources/r

flats=() pkgs=()
for aar in $T/aar/*.aar; do
    n=$(basename "$aar" .aar); d=$T/aar-x/$n
    unzip -qo "$aar" -d "$d"
    for jar in "$d"/classes.jar "$d"/libs/*.jar; do
        [ -f "$jar" ] && unzip -qo "$jar" -x 'META-INF/*' -d $T/classes
    done
    if [ -d "$d/res" ] && [ -n "$(ls -A "$d/res")" ]; then
        aapt2 compile --dir "$d/res" -o $T/res/$n.zip
        flats+=(-R $T/res/$n.zip)
        pkgs+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)")
    fi
done
aapt2 compile --dir src/main/res -o $T/res/app.zip

# the checked-in R.java gives the ids: class X { public static int NAME = N; } -> pkg:X/NAME = 0x...
awk '/static final class/ {type=$5}
     /public static int/ {name=$4; if (type=="style") gsub("_", ".", name); v=$6; sub(";", "", v);
                          printf "com.gardarel.roominru:%s/%s = 0x%08x\n", type, name, v}' \
    src/main/java/com/gardarel/roominru/R.java > $T/res/stable-ids.txt

aapt2 link -o $T/res/app.ap_ -I $FW --manifest src/main/AndroidManifest.xml --auto-add-overlay \
    --stable-ids $T/res/stable-ids.txt --emit-ids $T/res/emitted-ids.txt \
    --java $T/generated-sources/r --extra-packages "$(IFS=:; echo "${pkgs[*]}")" \
    "${flats[@]}" -R $T/res/app.zip
rm $T/generated-sources/r/com/gardarel/roominru/R.java

drift=$(grep -Fvxf $T/res/emitted-ids.txt $T/res/stable-ids.txt \
        | cut -d' ' -f1 | grep -Fxf <(cut -d' ' -f1 $T/res/emitted-ids.txt) || true)
if [ -n "$drift" ]; then
    echo "ids differ from R.java: $drift" >&2
    exit 1
fi

cat > $T/test-classes/com/android/tools/test_config.properties <<EOF
android_resource_apk=$PWD/$T/res/app.ap_
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_custom_package=com.gardarel.roominru
EOF
