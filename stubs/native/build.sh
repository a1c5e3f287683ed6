#!/bin/sh
# Builds the stand-in for the native PDF renderer (libpdf.so, see pdf.c) with gcc for the machine it
# runs on (x86_64 or arm64). Usage: build.sh OUTPUT_DIR
# JNI headers come from $JAVA_HOME, else from the JDK of the javac on the PATH. CC overrides gcc.
set -e
out=${1:?usage: build.sh OUTPUT_DIR}
here=$(cd "$(dirname "$0")" && pwd)
if [ -n "$JAVA_HOME" ] && [ -f "$JAVA_HOME/include/jni.h" ]; then
  jdk=$JAVA_HOME
else
  jdk=$(dirname "$(dirname "$(readlink -f "$(command -v javac)")")")
fi
if [ ! -f "$jdk/include/jni.h" ]; then
  echo "build.sh: jni.h not found (set JAVA_HOME to a JDK)" >&2
  exit 1
fi
case "$(uname -s)" in
  Darwin) os=darwin ;;
  *) os=linux ;;
esac
mkdir -p "$out"
${CC:-gcc} -std=c99 -D_POSIX_C_SOURCE=200809L -O2 -Wall -fPIC -shared \
  -I"$jdk/include" -I"$jdk/include/$os" \
  "$here/pdf.c" -o "$out/libpdf.so" -lm
echo "built $out/libpdf.so ($(uname -m))"
