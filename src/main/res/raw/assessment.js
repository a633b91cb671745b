// Question page script: marks the chosen options and hands the answer to the app through
// TestJsInterface.updateUserSelectedOptions(number, questionId, type, answersJson).
(function () {
    function question() {
        return document.getElementById('question_text');
    }
    function save(answers) {
        var q = question();
        if (window.TestJsInterface) {
            TestJsInterface.updateUserSelectedOptions(q.getAttribute('data-number'), q.getAttribute('data-id'),
                q.getAttribute('data-type'), JSON.stringify(answers));
        }
    }
    function options() {
        return Array.prototype.slice.call(document.querySelectorAll('#option_text .option'));
    }
    function onOptionClick(option, type) {
        if (type === 'objective') {
            var wasChecked = option.classList.contains('checked');
            options().forEach(function (o) { o.classList.remove('checked'); });
            if (!wasChecked) option.classList.add('checked');
        } else {
            option.classList.toggle('checked');
        }
        var chosen = options().filter(function (o) { return o.classList.contains('checked'); })
            .map(function (o) { return o.getAttribute('data-id'); });
        options().forEach(function (o) {
            var box = o.querySelector('.option-count');
            if (box) box.classList.toggle('bg-green', o.classList.contains('checked'));
        });
        save(chosen);
    }
    document.addEventListener('DOMContentLoaded', function () {
        var q = question();
        if (!q) return;
        var type = q.getAttribute('data-type');
        var ok = document.querySelector('.match-ok-button');
        if (type === 'objective' || type === 'multichoice') {
            options().forEach(function (o) {
                o.addEventListener('click', function () { onOptionClick(o, type); });
            });
        } else if (type === 'match' && ok) {
            document.querySelectorAll('select').forEach(function (s) {
                s.addEventListener('change', function () { ok.disabled = false; });
            });
            ok.addEventListener('click', function () {
                save(options().filter(function (o) { return o.getAttribute('data-id'); }).map(function (o) {
                    var picked = Array.prototype.slice.call(o.querySelector('select').selectedOptions)
                        .map(function (x) { return x.value; }).join('');
                    return o.getAttribute('data-id') + picked;
                }));
                ok.disabled = true;
            });
        } else if (type === 'numerical' && ok) {
            var input = document.querySelector('#option_text input[type=text]');
            input.addEventListener('input', function () { ok.disabled = false; });
            ok.addEventListener('click', function () {
                save(input.value.trim() === '' ? [] : [input.value.trim()]);
                ok.disabled = true;
            });
        }
        document.querySelectorAll('img').forEach(function (img) {
            img.addEventListener('click', function () {
                if (window.TestJsInterface) TestJsInterface.openImageZoomer(img.getAttribute('src'));
            });
        });
    });
})();
