#!/usr/bin/env bash
# Build step run by Maven (exec-maven-plugin, compile): compiles the JNI library behind
# net.qualavik.naturalforms.imaging.ImageService into target/native/libImageProcessing.so
# (surefire's java.library.path). Needs gcc, pkg-config and libmagickwand-dev (Debian).
# $1 = the JDK Maven runs on (${java.home}); else JAVA_HOME; else the javac on PATH.
set -euo pipefail
jdk=""
for candidate in "${1:-}" "${JAVA_HOME:-}" "$(dirname "$(dirname "$(readlink -f "$(command -v javac || echo /)")")")"; do
  if [ -n "$candidate" ] && [ -f "$candidate/include/jni.h" ]; then jdk="$candidate"; break; fi
done
[ -n "$jdk" ] || { echo "native.sh: no JDK with include/jni.h found" >&2; exit 1; }
mkdir -p target/native
# shellcheck disable=SC2046
gcc -shared -fPIC -O2 -Wall -o target/native/libImageProcessing.so src/main/c/ImageProcessing.c \
  -I"$jdk/include" -I"$jdk/include/linux" $(pkg-config --cflags --libs MagickWand) -lm
