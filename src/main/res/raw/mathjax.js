// MathJax set-up for question pages: TeX between \( \) or $$ $$, typeset once the page loads.
window.MathJax = window.MathJax || {tex2jax: {inlineMath: [['\\(', '\\)']], displayMath: [['$$', '$$']]}};
