#!/bin/sh
# Builds the commlogic stand-in (commlogic.c) into the classes folder, where ru.torteza.io.NativeLoader
# looks for it: build.sh JAVA_HOME OUT_DIR DATA_MODEL OS_ARCH. Without gcc or the JDK's jni.h it is left out.
SRC="$(dirname "$0")/commlogic.c"
case "$4" in arm) NAME="commlogic-arm-$3.so" ;; *) NAME="commlogic-$3.so" ;; esac
command -v gcc >/dev/null 2>&1 || { echo "commlogic stand-in not built: no gcc"; exit 0; }
[ -f "$1/include/jni.h" ] || { echo "commlogic stand-in not built: no $1/include/jni.h"; exit 0; }
[ "$2/$NAME" -nt "$SRC" ] && exit 0
mkdir -p "$2" && gcc -shared -fPIC -O2 -I"$1/include" -I"$1/include/linux" -o "$2/$NAME" "$SRC"
