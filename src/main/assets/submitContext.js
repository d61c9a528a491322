// Submit context: before documents are sent, the app calls modifyAttachments(command, templates) with, per
// template, its attachment definitions and the attachment instances of the documents. Each photo gets the image
// steps its definition asks for (colorFormat, width/height/sizeType, fileFormat/compression); the app's
// submitContextInterface runs them and then submits (unless the command is "prepareAttachment").
function modifyAttachments(command, templates) {
    var steps = [];
    (templates || []).forEach(function (template) {
        (template.attachments || []).forEach(function (instance) {
            var definition = attachmentDefinition(template.definition || {}, instance);
            if (!definition || String(definition.type).toLowerCase() !== 'photo') return;
            ['willModifyAttachment', 'modifyColorFormat', 'modifySize', 'modifyFileFormat', 'didModifyAttachment'].forEach(function (name) {
                if (name === 'modifySize' && !definition.width) return;
                steps.push({ command: name, definition: definition, instance: instance, settings: definition });
            });
        });
    });
    submitContextInterface.modifyAttachments(command, JSON.stringify(steps));
}

// The definition an instance was made from: by id or name, else the supplemental entry of its type.
function attachmentDefinition(definitions, instance) {
    var list = definitions.definitions || [], supplementals = definitions.supplementals || [], i;
    for (i = 0; i < list.length; i++) {
        if ((instance.definitionId != null && String(list[i].id) === String(instance.definitionId)) || list[i].name === instance.name) return list[i];
    }
    for (i = 0; i < supplementals.length; i++) {
        if (String(supplementals[i].type).toLowerCase() === String(instance.type).toLowerCase()) return supplementals[i];
    }
    return null;
}
