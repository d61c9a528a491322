#!/usr/bin/env bash
# Standard PDF fonts for StandardFontTF (com.solvalio.android.pdfViewer.fonts): copies of Debian's
# fonts-liberation2 (SIL Open Font License), metric-compatible with Helvetica, Times and Courier,
# put into the assets as fonts/<standard 14 font name>.ttf.
set -euo pipefail
src=/usr/share/fonts/truetype/liberation2
if [ ! -d "$src" ]; then
  echo "pdf-fonts.sh: $src is missing: install the Debian package fonts-liberation2" >&2
  exit 1
fi
mkdir -p "$1/fonts"
while read -r pdf liberation; do
  cp "$src/$liberation.ttf" "$1/fonts/$pdf.ttf"
done <<'LIST'
Helvetica LiberationSans-Regular
Helvetica-Bold LiberationSans-Bold
Helvetica-Oblique LiberationSans-Italic
Helvetica-BoldOblique LiberationSans-BoldItalic
Times-Roman LiberationSerif-Regular
Times-Bold LiberationSerif-Bold
Times-Italic LiberationSerif-Italic
Times-BoldItalic LiberationSerif-BoldItalic
Courier LiberationMono-Regular
Courier-Bold LiberationMono-Bold
Courier-Oblique LiberationMono-Italic
Courier-BoldOblique LiberationMono-BoldItalic
LIST
