// Placeholder: jQuery is not bundled. assessment.js works on the DOM directly.
