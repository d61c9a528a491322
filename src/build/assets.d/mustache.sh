#!/usr/bin/env bash
# Brings mustache.js (the npm package "mustache", which the form page's scripts use) into the assets dir $1.
set -euo pipefail
version=4.2.0
dest="$(cd "$1" && pwd)"
tmp=$(mktemp -d)
trap 'rm -rf "$tmp"' EXIT
cd "$tmp"
npm pack --prefer-offline --silent "mustache@$version" > /dev/null
tar xzf "mustache-$version.tgz" package/mustache.js
cp package/mustache.js "$dest/mustache.js"
