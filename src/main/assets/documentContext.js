// Document context of the form page (form.html): saves each field value and checks it through the app's
// documentContextInterface, and starts the page once the app has injected its scripts.

// Last script the app injects: keep the template's behaviour definition and ask the app for the pages.
function nfapiNative_initBehavioralEngine(definition) {
    documentContext.definition = definition || {};
    documentContextInterface.initPages();
}

var documentContext = {
    definition: {},

    modelOf: function (id) { return form.model[form.names[id]] || {}; },

    // Stores the value, shows it in the linked copies of the field, checks it, stamps the location.
    save: function (id, value) {
        var app = documentContextInterface, name = form.names[id], c = form.controls[id] || {};
        if (!name) return;
        var m = this.modelOf(id);
        if (m.valueType === 'Number' && value !== '' && c.mask && app.isNumeric(value)) {
            var formatted = app.numberFormatter(c.mask, value, 'true', 'true');
            if (formatted !== 'Error') { value = formatted; setFieldValue(id, value); }
        }
        form.values[name] = String(value).replace(/\n/g, '<br />');
        app.saveFields(+id, value);
        for (var other in form.controls) if (other !== id && form.names[other] === name) setFieldValue(other, value);
        this.check(id, value);
        if (m.isLocationAware === 'true') app.setLocation(+id);
    },

    // A signature or drawing was stored by the app.
    inkSaved: function (id) {
        this.check(id, '');
        if (this.modelOf(id).isLocationAware === 'true') documentContextInterface.setLocation(+id);
    },

    // Field rules: mandatory, length, number, yes/no and date values. Errors go to the app's review list.
    check: function (id, value) {
        var app = documentContextInterface, name = form.names[id], m = this.modelOf(id);
        var type = String((form.controls[id] || {}).type || '').toLowerCase(), problem = null;
        app.resetErrors(name, '');
        if (type === 'signature' || type === 'graphics') {
            if (m.isMandatory === 'true' && !app.getFieldStrokesByName(name)) problem = 'ValueMandatoryMessage';
        } else if (value === '') {
            if (m.isMandatory === 'true') problem = 'ValueMandatoryMessage';
        } else if (+m.maxLength > 0 && value.length > +m.maxLength) {
            problem = 'ValueMaxLengthMessage';
        } else if (+m.minLength > 0 && value.length < +m.minLength) {
            problem = 'ValueMinLengthMessage';
        } else if (m.valueType === 'Number' && !app.isNumeric(value)) {
            problem = 'ValueUnparseableNumberMessage';
        } else if (m.valueType === 'Boolean' && !/^(true|false)$/i.test(value)) {
            problem = 'ValueUnparseableBooleanMessage';
        } else if (m.valueType === 'DateTime' && type !== 'label' && !app.isValidDate(value) && !app.isTime12HoursFormat(value)) {
            problem = 'ValueUnparseableDateTimeMessage';
        }
        if (problem) app.validateMandatoryFieldsFromBE(+id, problem, '', value);
        var e = document.getElementById(id);
        if (e) e.className = e.className.replace(/ error/g, '') + (problem ? ' error' : '');
    },

    // Called whenever the pages are (re)built: check every field, show the drawings, allow review and submit.
    rendered: function () {
        var app = documentContextInterface, seen = {};
        for (var id in form.controls) {
            var name = form.names[id];
            if (seen[name] || form.controls[id].readOnly || form.controls[id].isLinked) continue;
            seen[name] = true;
            this.check(id, valueOf(name));
        }
        app.displayGraphicsImage();
        app.changePageIndicator(String(form.current));
        app.enableSubmit();
    }
};
