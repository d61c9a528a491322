/*
 * Persists one page of a template as an ORMLite row whose definition column holds the page's JSON
 * as text, and turns that JSON into flat layout objects. fromJson takes a page node, records its
 * page number and a localized default name, and stores the whole node as the definition.
 * getDefinition parses that text back into a fresh ObjectNode on each call. PageControlLayout
 * reads one control node and resolves each style property from the control's own style, then the
 * supplied defaults, then a built-in default. It builds one PageOption per entry in the control's
 * options array, and both nested classes copy what they read into a new ObjectNode with the same
 * keys.
 */
package net.qualavik.naturalforms.database;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.util.ArrayList;

import net.qualavik.naturalforms.NaturalFormsApplication;
import net.qualavik.naturalforms.R;

@DatabaseTable(tableName = "NFXTemplatePage")
public class NFXTemplatePage {
	
	/**
	 * Assigned by ORMLite when the row is created, so it stays null on a page that has not been
	 * passed to create.
	 */
	@DatabaseField(generatedId = true, columnName = "templatePageId")
	private Integer templatePageId;
	
	@DatabaseField(columnName = "pageNum")
	private Integer pageNum;
	
	@DatabaseField(columnName = "name")
	private String name;
	
	/**
	 * Foreign reference that must be set before create, since the column rejects null; templateId
	 * below is a separate column that nothing in this class fills from this reference.
	 */
	@DatabaseField(canBeNull = false, foreign = true, columnName = "template_id")
	private NFXTemplate template;
	
	@DatabaseField(columnName = "templateId")
	private Long templateId;
	
	/**
	 * Holds the page JSON as serialized text; read it through getDefinition and write it through
	 * setDefinition rather than editing a returned node.
	 */
	@DatabaseField(columnName = "definition")
	private String definition;
	
	// Input Types
	public static final String DB_TEXT = "Text";
	public static final String DB_OPTION_LIST = "OptionList";
	public static final String DB_SIGNATURE = "Signature";
	public static final String DB_GRAPHICS = "Graphics";
	public static final String DB_SHEETVARIABLE = "SHEETVARIABLE";
	
	// JSON Tags
	public static final String JSON_PAGE_NUM = "pageNum";
	/**
	 * Keys used both to read the incoming page JSON and to write the flattened nodes built by
	 * PageOption and PageControlLayout, so renaming one changes both sides.
	 */
	public static final String JSON_CONTROLS = "controls";
	public static final String JSON_TYPE = "type";
	public static final String JSON_FIELD_NAME = "fieldName";
	public static final String JSON_FONT_NAME = "fontName";
	public static final String JSON_FONT_SIZE = "fontSize";
	public static final String JSON_COLOR = "color";
	public static final String JSON_ALIGNMENT = "alignment";
	public static final String JSON_IS_BOLD = "isBold";
	public static final String JSON_IS_ITALIC = "isItalic";
	public static final String JSON_IS_UNDERLINE = "isUnderline";
	public static final String JSON_IS_LINKED = "isLinked";
	public static final String JSON_SEQUENCE_NUM = "sequenceNum";
	public static final String JSON_OPTIONS = "options";
	public static final String JSON_INPUT_METHODS = "inputMethods";
	public static final String JSON_INPUT_RECT = "inputRect";
	public static final String JSON_X = "x";
	public static final String JSON_Y = "y";
	public static final String JSON_WIDTH = "width";
	public static final String JSON_HEIGHT = "height";
	public static final String JSON_VALUE = "value";
	public static final String JSON_DISPLAY_FORMAT = "displayFormat";
	public static final String JSON_MASK = "mask";
	public static final String JSON_NAME = "name";
	public static final String JSON_STYLE = "style";
	public static final String JSON_SIZE = "size";
		
	/**
	 * Create new page in database.
	 * 
	 * @param page
	 */
	public static void create(NFXTemplatePage page) {
		// Errors are printed and swallowed, so the caller gets no signal that the insert failed;
		// update and delete below behave the same way.
		try {
			NaturalFormsApplication.getHelper().getTemplatePageDao().create(page);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	public static void update(NFXTemplatePage page) {
		try {
			NaturalFormsApplication.getHelper().getTemplatePageDao().update(page);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	public static void delete(NFXTemplatePage page) {
		try {
			NaturalFormsApplication.getHelper().getTemplatePageDao().delete(page);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * 
	 * @return Integer
	 */
	public Integer getTemplatePageId() {
		return templatePageId;
	}
	
	/**
	 * 
	 * @return Integer
	 */
	public Integer getPageNum() {
		return pageNum;
	}
	
	public void setPageNum(Integer pageNum) {
		this.pageNum = pageNum;
	}

	/**
	 * 
	 * @return ObjectNode
	 */
	public ObjectNode getDefinition() {
		// Parses the stored text afresh on every call, so changes to the returned node are lost
		// unless passed back through setDefinition. A parse error, or a root that is not a JSON
		// object and so fails the cast, prints the trace and yields null.
		ObjectNode json = null;
		try {
			json = (ObjectNode) NaturalFormsApplication.objectMapper.readTree(definition);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return json;
	}
	
	/**
	 * Serializes the node to text immediately, so later changes to the passed node do not reach
	 * the stored definition; null clears it.
	 */
	public void setDefinition(JsonNode json) {
		if (json != null) {
			this.definition = json.toString();
		} else {
			this.definition = null;
		}
	}
	
	public String getName() {
		return name;
	}
	
	public void setName(String n) {
		this.name = n;
	}
	
	public Long getTemplateId() {
		return templateId;
	}
	
	public void setTemplateId(Long templateId) {
		this.templateId = templateId;
	}
	
	public NFXTemplate getTemplate() {
		return template;
	}
	
	public void setTemplate(NFXTemplate template) {
		this.template = template;
	}
	
	/*
	 *  Create from Natural Forms JSON
	 */
	public void fromJson(JsonNode jsonPage) {
		
		// Read in page number and name
		Integer pageNum = jsonPage.get(JSON_PAGE_NUM).intValue();
		
		this.setPageNum(pageNum);

		// The page number is formatted into the localized default name, so page 3 gets the format
		// string filled with 3; a missing pageNum key would already have thrown above, since get
		// returns null and intValue is then called on it.
		String defaultPageName = NaturalFormsApplication.GetInstance().getResources().getString(
				R.string.data_defaultpagename_format,
				pageNum);
		
		// The whole incoming node, including pageNum and controls, becomes the stored definition
		// on the next line.
		this.setName(defaultPageName);
		
		// Set template definition
		this.setDefinition(jsonPage);
	}
	
	/**
	 * Position, size, value and order of one selectable option, read from an option node and its
	 * inputRect and mirrored into pageOptionJO.
	 */
	public static class PageOption {
		
		private Integer x = 0;
		public Integer getX() { return x; }		

		private Integer y = 0;
		public Integer getY() { return y; }

		private Integer width = 0;
		public Integer getWidth() { return width; }

		private Integer height = 0;
		public Integer getHeight() { return height; }

		private String value = null;
		public String getValue() { return value; }
		
		private Integer sequenceNum = 0;
		public Integer getSequenceNum() { return sequenceNum; }
		
		private ObjectNode pageOptionJO = null;
		public ObjectNode getPageOptionJO() { return pageOptionJO; }

		/**
		 * Both nodes must carry every key read here, or get returns null and the call after it
		 * throws; a value of the wrong kind is read by Jackson as 0 for numbers or null for text.
		 */
		public PageOption(JsonNode jo, JsonNode inputRect) {
			
			pageOptionJO = NaturalFormsApplication.objectMapper.createObjectNode();

			x = inputRect.get(JSON_X).intValue();
			y = inputRect.get(JSON_Y).intValue();
			width = inputRect.get(JSON_WIDTH).intValue();
			height = inputRect.get(JSON_HEIGHT).intValue();			
			value = jo.get(JSON_VALUE).textValue();
			sequenceNum = jo.get(JSON_SEQUENCE_NUM).intValue();
			
			// pageOptionJO keeps only these six keys, dropping anything else the source option
			// node held.
			pageOptionJO.put(JSON_X, x);
			pageOptionJO.put(JSON_Y, y);
			pageOptionJO.put(JSON_WIDTH, width);
			pageOptionJO.put(JSON_HEIGHT, height);
			pageOptionJO.put(JSON_VALUE, value);
			pageOptionJO.put(JSON_SEQUENCE_NUM, sequenceNum);
		}
	}
	
	/**
	 * Flattened description of one page control: identity, resolved text style, input methods,
	 * rectangle, mask and options, each also written into pageControlJO.
	 */
	public static class PageControlLayout {

		private String fieldName = null;
		public String getFieldName() { return fieldName; }
		
		private String type = null;
		public String getType() { return type; }
		
		private String fontName = "";
		public String getFontName() { return fontName; }
		
		private Integer fontSize = 0;
		public Integer getFontSize() { return fontSize; }
		
		private String color = "";
		public String getColor() { return color; }
		
		private String alignment = "";
		public String getAlignment() { return alignment; }
		
		private Boolean isBold = false;
		public Boolean getIsBold() { return isBold; }
		
		private Boolean isItalic = false;
		public Boolean getIsItalic() { return isItalic; }
		
		private Boolean isUnderline = false;
		public Boolean getIsUnderline() { return isUnderline; }
		
		private Boolean isLinked = false;
		public Boolean getIsLinked() { return isLinked; }
		
		private Integer sequenceNum = 0;
		public Integer getSequenceNum() { return sequenceNum; }
		
		/**
		 * Empty until the control has an options array, in which case it becomes that source array
		 * itself rather than the reduced copies placed in pageControlJO.
		 */
		private ArrayNode optionsJA = NaturalFormsApplication.objectMapper.createArrayNode();
		public ArrayNode getOptionsJA() { return optionsJA; }
		
		/**
		 * Only the type names of the control's input methods, in their source order.
		 */
		private ArrayList<String> inputMethods = new ArrayList<String>();
		public ArrayList<String> getInputMethods() { return inputMethods; }
		
		private Integer x = 0;
		public Integer getX() { return x; }		

		private Integer y = 0;
		public Integer getY() { return y; }

		private Integer width = 0;
		public Integer getWidth() { return width; }

		private Integer height = 0;
		public Integer getHeight() { return height; }
		
		private String mask = "";
		public String getMask() { return mask; }
		
		/**
		 * One PageOption per entry of the control's options array, in the same order.
		 */
		private ArrayList<PageOption> pageOptions = new ArrayList<PageOption>();
		
		private ObjectNode pageControlJO = null;
		public ObjectNode getPageControlJO() { return pageControlJO; }
		
		/**
		 * defaultControlStyle may be null; pageControl must have fieldName, type, sequenceNum and
		 * an inputRect with x, y, width and height, or a get returns null and the call that
		 * follows throws.
		 */
		public PageControlLayout(JsonNode defaultControlStyle, JsonNode pageControl) {
			
			pageControlJO = NaturalFormsApplication.objectMapper.createObjectNode();
			
			fieldName = pageControl.get(JSON_FIELD_NAME).textValue();			
			type = pageControl.get(JSON_TYPE).textValue();
			
			// fieldName and type are put first, so they lead the output node's key order.
			pageControlJO.put(JSON_FIELD_NAME, fieldName);
			pageControlJO.put(JSON_TYPE, type);

			// Get style node first. Individual formatting is contained within 
			// the style node
			JsonNode style = null;
			// A style key holding JSON null counts as absent.
			if (pageControl.hasNonNull(JSON_STYLE)) {
				style = pageControl.get(JSON_STYLE);
			}

			// Page formatting defaults come from the first argument
			boolean hasStyle = (style != null);
			boolean hasDefaults = (defaultControlStyle != null);
			
			// Retrieve formatting properties
			if (hasStyle && style.hasNonNull(JSON_FONT_NAME)) {
				// Each property below falls back from the control's style to the defaults to the
				// field's initial value. For example, style {fontSize: 12} with defaults
				// {fontSize: 10, color: red} gives fontSize 12, color red and alignment "".
				fontName = style.get(JSON_FONT_NAME).textValue();
			} else if (hasDefaults && defaultControlStyle.hasNonNull(JSON_FONT_NAME)) {
				fontName = defaultControlStyle.get(JSON_FONT_NAME).textValue();			
			}

			if (hasStyle && style.hasNonNull(JSON_FONT_SIZE)) {
				fontSize = style.get(JSON_FONT_SIZE).intValue();
			} else if (hasDefaults && defaultControlStyle.hasNonNull(JSON_FONT_SIZE)) {
				fontSize = defaultControlStyle.get(JSON_FONT_SIZE).intValue();			
			}
			if (hasStyle && style.hasNonNull(JSON_COLOR)) {
				color = style.get(JSON_COLOR).textValue();
			} else if (hasDefaults && defaultControlStyle.hasNonNull(JSON_COLOR)) {
				color = defaultControlStyle.get(JSON_COLOR).textValue();			
			}
			if (hasStyle && style.hasNonNull(JSON_ALIGNMENT)) {
				alignment = style.get(JSON_ALIGNMENT).textValue();
			} else if (hasDefaults && defaultControlStyle.hasNonNull(JSON_ALIGNMENT)) {
				alignment = defaultControlStyle.get(JSON_ALIGNMENT).textValue();			
			}
			if (hasStyle && style.hasNonNull(JSON_IS_BOLD)) {
				isBold = style.get(JSON_IS_BOLD).booleanValue();
			} else if (hasDefaults && defaultControlStyle.hasNonNull(JSON_IS_BOLD)) {
				isBold = defaultControlStyle.get(JSON_IS_BOLD).booleanValue();			
			}
			if (hasStyle && style.hasNonNull(JSON_IS_ITALIC)) {
				isItalic = style.get(JSON_IS_ITALIC).booleanValue();
			} else if (hasDefaults && defaultControlStyle.hasNonNull(JSON_IS_ITALIC)) {
				isItalic = defaultControlStyle.get(JSON_IS_ITALIC).booleanValue();			
			}
			if (hasStyle && style.hasNonNull(JSON_IS_UNDERLINE)) {
				isUnderline = style.get(JSON_IS_UNDERLINE).booleanValue();
			} else if (hasDefaults && defaultControlStyle.hasNonNull(JSON_IS_UNDERLINE)) {
				isUnderline = defaultControlStyle.get(JSON_IS_UNDERLINE).booleanValue();			
			}		
			// isLinked is read from the control node itself, not from its style or the defaults,
			// and is not written into pageControlJO.
			if (pageControl.hasNonNull(JSON_IS_LINKED)) {
				isLinked = pageControl.get(JSON_IS_LINKED).booleanValue();
			}		
			
			// sequenceNum has no fallback, unlike the style values above.
			sequenceNum = pageControl.get(JSON_SEQUENCE_NUM).intValue();
			
			if (pageControl.hasNonNull(JSON_OPTIONS)) {
				optionsJA = (ArrayNode)pageControl.get(JSON_OPTIONS);
			}			
			// Resolved style values are written even when they are still the initial defaults, so
			// every pageControlJO carries these keys.
			pageControlJO.put(JSON_FONT_NAME, fontName);
			pageControlJO.put(JSON_FONT_SIZE, fontSize);
			pageControlJO.put(JSON_COLOR, color);
			pageControlJO.put(JSON_ALIGNMENT, alignment);
			pageControlJO.put(JSON_IS_BOLD, isBold);
			pageControlJO.put(JSON_IS_ITALIC, isItalic);
			pageControlJO.put(JSON_IS_UNDERLINE, isUnderline);
			pageControlJO.put(JSON_SEQUENCE_NUM, sequenceNum);
			
			if (pageControl.hasNonNull(JSON_INPUT_METHODS)) {
				
				ArrayNode ja = NaturalFormsApplication.objectMapper.createArrayNode();
				
				ArrayNode inputMethodsJA = (ArrayNode)pageControl.get(JSON_INPUT_METHODS);
				for(int i=0;i<inputMethodsJA.size();i++) {
					JsonNode inputMethod = inputMethodsJA.get(i);
					// Entries with a missing or null type are skipped, so [{type: Text}, {}]
					// yields the single method Text.
					if (inputMethod.hasNonNull(JSON_TYPE)) {
						String inputType = inputMethod.get(JSON_TYPE).textValue();
						inputMethods.add(inputType);
						
						ObjectNode inputTypeJO = NaturalFormsApplication.objectMapper.createObjectNode();
						inputTypeJO.put(JSON_TYPE, inputType);
						ja.add(inputTypeJO);
					}							
				}	
				// The inputMethods key is added only if at least one entry had a type; otherwise
				// pageControlJO has no such key.
				if (ja.size() > 0) {
					pageControlJO.set(JSON_INPUT_METHODS, ja);
				}
			}
			
			// Use input rect for location and size
			JsonNode inputRect = pageControl.get(JSON_INPUT_RECT);
			// The inputRect gives the control's position and size and is required.
			x = inputRect.get(JSON_X).intValue();
			y = inputRect.get(JSON_Y).intValue();
			width = inputRect.get(JSON_WIDTH).intValue();
			height = inputRect.get(JSON_HEIGHT).intValue();
			
			pageControlJO.put(JSON_X, x);
			pageControlJO.put(JSON_Y, y);
			pageControlJO.put(JSON_WIDTH, width);
			pageControlJO.put(JSON_HEIGHT, height);
			
			if (pageControl.hasNonNull(JSON_DISPLAY_FORMAT)) {				
				JsonNode df = pageControl.get(JSON_DISPLAY_FORMAT);
				if (df.hasNonNull(JSON_MASK)) {
					mask = df.get(JSON_MASK).textValue();
				}
			}
			
			// mask is written in every case, as "" when there is no displayFormat or it has no
			// non-null mask.
			pageControlJO.put(JSON_MASK, mask);
			
			// Read associated options
			if (pageControl.hasNonNull(JSON_OPTIONS)) {
				// Options are read a second time here to build PageOption objects, whose reduced
				// nodes replace the source array under the options key.
				ArrayNode ja = NaturalFormsApplication.objectMapper.createArrayNode();
				
				ArrayNode optionsJA = (ArrayNode)pageControl.get(JSON_OPTIONS);
				for(int i=0;i<optionsJA.size();i++) {
					JsonNode pageOptionJO = optionsJA.get(i);
					
					// Every option needs its own inputRect, otherwise the PageOption constructor
					// throws.
					JsonNode optionRect = pageOptionJO.get(JSON_INPUT_RECT);

					PageOption pageOption = new PageOption(pageOptionJO, optionRect);
					
					pageOptions.add(pageOption);
					
					// Output options keep the order of the source array.
					ja.add(pageOption.getPageOptionJO());
				}			
				pageControlJO.set(JSON_OPTIONS, ja);
			}
		}
	}	
}
