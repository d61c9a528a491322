var siteInspection = {requiredFields: ['inspector'], title: 'Site Inspection'};
