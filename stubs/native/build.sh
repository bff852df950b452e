#!/bin/sh
# Builds the stand-in for the maker's native libraries (see nativeclient.c): libnativeclient.so
# with the app's JNI functions, and libplasma.so, libstargate.so and liboscar.so empty.
# Usage: sh stubs/native/build.sh OUT_DIR JAVA_HOME
set -eu
out=$1 jdk=$2 src=$(dirname "$0")
mkdir -p "$out"
cc() { gcc -shared -fPIC -O2 -Wall -I"$jdk/include" -I"$jdk/include/linux" "$@"; }
for lib in plasma stargate oscar; do
  cc -x c /dev/null -o "$out/lib$lib.so"
done
cc "$src/nativeclient.c" -o "$out/libnativeclient.so" -lpthread
