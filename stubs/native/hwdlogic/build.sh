#!/bin/sh
# Builds the hwdlogic stand-in (hwdlogic.c) as target/native/libhwdlogic.so, the library that
# LinuxSerialExtractor loads through java.library.path: build.sh [JAVA_HOME]. Without gcc it is
# left out.
JH="${1:-${JAVA_HOME:-$(dirname "$(dirname "$(readlink -f "$(command -v java)")")")}}"
command -v gcc >/dev/null 2>&1 || { echo "hwdlogic stand-in not built: no gcc"; exit 0; }
mkdir -p target/native
gcc -shared -fPIC -I"$JH/include" -I"$JH/include/linux" -o target/native/libhwdlogic.so "$(dirname "$0")/hwdlogic.c"
