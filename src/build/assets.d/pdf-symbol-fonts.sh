#!/usr/bin/env bash
# The standard PDF fonts Symbol and ZapfDingbats for the page renderer (com.solvalio.android.pdfViewer.fonts):
# copies of Debian's fonts-urw-base35 (StandardSymbolsPS, D050000L: metric-compatible, with the same glyph
# names; AGPL with font exception), put into the assets as fonts/Symbol.otf and fonts/ZapfDingbats.otf.
set -euo pipefail
src=/usr/share/fonts/opentype/urw-base35
if [ ! -d "$src" ]; then
  echo "pdf-symbol-fonts.sh: $src is missing: install the Debian package fonts-urw-base35" >&2
  exit 1
fi
mkdir -p "$1/fonts"
cp "$src/StandardSymbolsPS.otf" "$1/fonts/Symbol.otf"
cp "$src/D050000L.otf" "$1/fonts/ZapfDingbats.otf"
