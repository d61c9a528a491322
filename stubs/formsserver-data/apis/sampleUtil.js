var sampleUtil = {upper: function (s) { return String(s).toUpperCase(); }};
