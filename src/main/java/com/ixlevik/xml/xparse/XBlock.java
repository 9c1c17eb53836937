package com.ixlevik.xml.xparse;

import com.ixlevik.xml.GenericBlock;
import com.ixlevik.xml.GenericItem;
import com.ixlevik.xml.ParserXML;
import com.ixlevik.xml.ToXmlVisitor;
import com.ixlevik.xml.XMLLogger;

import java.io.Serializable;
import java.lang.annotation.Annotation;
import java.lang.reflect.Array;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;

/**
 * XBlock facilitates the parsing and the transforming of XML blocks
 * ({@link GenericBlock}) to and from Java Objects.
 */
public class XBlock implements Serializable
{
   private static final long serialVersionUID = -3184533559256924069L;

   /**
    * The prefix for all parse methods
    */
   public static final String METHOD_PREFIX_PARSE = "parse";
   
   /**
    * The prefix for all convert methods
    */
   public static final String METHOD_PREFIX_CONVERT = "convert";

   /**
    * The prefix for all generic convert methods
    */
   public static final String METHOD_PREFIX_TRANSFORM = "convert";

   private GenericBlock xmlSource;
   private XBlock parent;
   private XConverter converter;

   /** 
    * Default constructor
    */
   public XBlock()
   {
      setConverter(new XConverter());
   }

   /**
    * Constructor allowing to set a source {@link GenericBlock} when a 
    * {@link XBlock} is instantiated.
    * 
    * @param xmlSource The {@link GenericBlock} to set
    */
   public XBlock(GenericBlock xmlSource)
   {
      // this() installs the default XConverter before the source is set.
      this();
      setXmlSource(xmlSource);
   }

   /**
    * Helper method
    */
   private GenericBlock buildXBlockField(Object targetObject)
   {
      if (targetObject == null)
      {
         return null;
      }
      // A null value yields null, so absent nested blocks are omitted; any other value must be an
      // XBlock.
      return ((XBlock) targetObject).buildContent();
   }

   /**
    * Returns all the class fields marked by the supplied annotation
    * 
    * @param annClass The annotation Class
    */
   protected <T extends Annotation> List<Field> getAnnotatedFields(Class<T> annClass)
   {
      Class<?> cls = getClass();
      return ObjectUtilities.getAnnotatedFields(cls, annClass);
   }

   /**
    * Converts this {@link XBlock} to a {@link GenericBlock}
    * 
    * @return the converted {@link GenericBlock} representing this {@link XBlock}
    */
   public GenericBlock buildContent()
   {
      // Requires an AnnXBlock annotation with at least one root name; otherwise this throws.
      AnnXBlock clsAnnotation = getClass().getAnnotation(AnnXBlock.class);
      String[] rootPath = clsAnnotation.root();
      // The root names become nested blocks. resultRoot keeps the outermost one, and root ends on
      // the innermost one, where fields are added. Example: root {"Doc","Hdr"} gives Doc
      // containing Hdr.
      GenericBlock root = new GenericBlock(rootPath[0]);
      GenericBlock resultRoot = root;
      for (int i = 1; i < rootPath.length; i++)
      {
         GenericBlock bl = new GenericBlock(rootPath[i]);
         root.add(bl);
         root = bl;
      }
      for (Field field : getAnnotatedFields(AnnXField.class))
      {
         AnnXField fieldAnnotation = field.getAnnotation(AnnXField.class);
         Object value = ObjectUtilities.getFieldValue(this, field.getName());
         String[] path = fieldAnnotation.path();
         // Fields with an empty path are not written.
         if (path.length <= 0)
         {
            continue;
         }

         boolean isMandatoryField = fieldAnnotation.mandatory();
         boolean isEmptyTag = AnnXField.ANNV_EMPTY_TAG.equals(fieldAnnotation.type());
         boolean isCollectionOfXBlock = ObjectUtilities.isFieldCollectionOfType(field, XBlock.class);

         if (isEmptyTag)
         {
            // The field is an empty tag. The value is the existence or not of the tag
            if (Boolean.TRUE.equals(value))
            {
               root.addPath("", true, path);
            }
         }
         else if (XBlock.class.isAssignableFrom(field.getType()))
         {
            // The field is an XBlock
            GenericBlock subBlock = buildXBlockField(value);
            if (subBlock != null)
            {
               root.addPath(subBlock, true, path);
            }
         }
         else if (XBlock[].class.isAssignableFrom(field.getType()) || isCollectionOfXBlock)
         {
            // The field is an XBlock array or collection
            if (value != null)
            {
               GenericBlock parentRoot = root;
               GenericBlock currentBlock = parentRoot;
               GenericBlock dummyBlock = null;
               // Create the holding block tags except the last, will be added as many times as in the array or collection (value)
               for (int i = 0; i < (path.length - 1); i++)
               {
                  // Existing holder blocks are reused. A missing one is reported through
                  // isError(). The first missing holder is kept detached in dummyBlock, and
                  // further missing holders are attached below it. The new chain therefore joins
                  // the tree only if an element is added.
                  GenericBlock bl = currentBlock.findFirstBlock(path[i]);
                  if (bl.isError())
                  {
                     bl = new GenericBlock(path[i]);
                     if (dummyBlock == null)
                     {
                        parentRoot = currentBlock;
                        dummyBlock = bl;
                     }
                     else
                     {
                        currentBlock.add(bl);
                     }
                  }
                  currentBlock = bl;
               }
               // When every holder already exists, or the path has a single entry, dummyBlock
               // stays null and the elements go straight into the existing block.
               if (isCollectionOfXBlock)
               {
                  for (XBlock xobj : (Iterable<XBlock>) value)
                  {
                     GenericBlock subBlock = buildXBlockField(xobj);
                     if (subBlock != null)
                     {
                        // The element name comes from the last path entry and replaces the root
                        // name the nested block built for itself.
                        subBlock.setName(path[path.length - 1]);
                        currentBlock.add(subBlock);
                     }
                  }
               }
               else
               {
                  for (XBlock xobj : (XBlock[]) value)
                  {
                     GenericBlock subBlock = buildXBlockField(xobj);
                     if (subBlock != null)
                     {
                        subBlock.setName(path[path.length - 1]);
                        currentBlock.add(subBlock);
                     }
                  }
               }
               // Add this content only if it's not empty, and at least the first level of holders has been created
               // so that we can delete the complete chain of blocks
               if (currentBlock.getItemCount() > 0 && dummyBlock != null)
               {
                  parentRoot.add(dummyBlock);
               }
            }
         }
         else if ((isMandatoryField || (!isMandatoryField && ObjectUtilities.isNotEmpty(value))))
         {
            boolean isArray = field.getType().isArray();
            boolean isCollection = Iterable.class.isAssignableFrom(field.getType());
            String itemValue = null;
            Collection<String> itemValues = new ArrayList<String>();

            // Determine the method name that converts this field
            String methodName = ObjectUtilities.buildMethodName(METHOD_PREFIX_CONVERT, field.getName());
            // Lookup order: first a no-argument convert method named after the field. Next,
            // convert<TypeSimpleName>Field, FieldArray or FieldCollection taking the field name,
            // e.g. convertIntegerField for an Integer field. Then the convertGeneric methods,
            // given the field name and type. Last, the value's string form.
            Method getConversionMethod = ObjectUtilities.getMethod(field.getDeclaringClass(), methodName);
            if (getConversionMethod != null)
            {
               // Specific conversion method found, use it
               if (isArray)
               {
                  itemValues = Arrays.asList((String[]) ObjectUtilities.safeInvoke(getConversionMethod, this));
               }
               else if (isCollection)
               {
                  Collection<String> iv = (Collection<String>) ObjectUtilities.safeInvoke(getConversionMethod, this);
                  itemValues = iv;
               }
               else
               {
                  itemValue = (String) ObjectUtilities.safeInvoke(getConversionMethod, this);
               }
            }
            else
            {
               // No specific conversion method defined, try in order:
               // - typed, "convert"+<type>+"Field"
               // - generic values, "convert"+"GenericField"+"Value", always with 2 arguments -> Class<T> clsT
               // - default to the String value toString()
               Method genericConversionMethod = null;
               String genericMethodName = METHOD_PREFIX_CONVERT;
               String suffix = field.getType().getSimpleName();
               if (isArray)
               {
                  genericConversionMethod = ObjectUtilities.findMethod(field.getDeclaringClass(), genericMethodName + suffix + "FieldArray", XBlock.class, String.class);
               }
               else if (isCollection)
               {
                  genericConversionMethod = ObjectUtilities.findMethod(field.getDeclaringClass(), genericMethodName + suffix + "FieldCollection", XBlock.class, String.class);
               }
               else
               {
                  genericConversionMethod = ObjectUtilities.findMethod(field.getDeclaringClass(), genericMethodName + suffix + "Field", XBlock.class, String.class);
               }
               if (genericConversionMethod == null)
               {
                  if (isArray)
                  {
                     genericConversionMethod = ObjectUtilities.findMethod(field.getDeclaringClass(), genericMethodName + "GenericFieldArrayValue", XBlock.class, String.class, Class.class);
                  }
                  else if (isCollection)
                  {
                     genericConversionMethod = ObjectUtilities.findMethod(field.getDeclaringClass(), genericMethodName + "GenericFieldCollectionValue", XBlock.class, String.class, Class.class);
                  }
                  else
                  {
                     genericConversionMethod = ObjectUtilities.findMethod(field.getDeclaringClass(), genericMethodName + "GenericFieldValue", XBlock.class, String.class, Class.class);
                  }
                  if (genericConversionMethod != null)
                  {
                     // A generic method was found
                     if (isArray)
                     {
                        itemValues = Arrays.asList((String[]) ObjectUtilities.safeInvoke(genericConversionMethod, this, field.getName(), field.getType()));
                     }
                     else if (isCollection)
                     {
                        Collection<String> iv = (Collection<String>) ObjectUtilities.safeInvoke(genericConversionMethod, this, field.getName(), field.getType());
                        itemValues = iv;
                     }
                     else
                     {
                        itemValue = (String) ObjectUtilities.safeInvoke(genericConversionMethod, this, field.getName(), field.getType());
                     }
                  }
                  else
                  {
                     // Use default conversion.
                     if (isArray)
                     {
                        for (Object v : (Object[]) value)
                        {
                           itemValues.add(ObjectUtilities.safeToString(v));
                        }
                     }
                     else if (isCollection)
                     {
                        for (Object v : (Iterable<Object>) value)
                        {
                           itemValues.add(ObjectUtilities.safeToString(v));
                        }
                     }
                     else
                     {
                        // Default conversion applies ObjectUtilities.safeToString to each value,
                        // element by element for arrays and collections.
                        itemValue = ObjectUtilities.safeToString(value);
                     }
                  }
               }
               else
               {
                  if (isArray)
                  {
                     itemValues = Arrays.asList((String[]) ObjectUtilities.safeInvoke(genericConversionMethod, this, field.getName()));
                  }
                  else if (isCollection)
                  {
                     Collection<String> iv = (Collection<String>) ObjectUtilities.safeInvoke(genericConversionMethod, this, field.getName());
                     itemValues = iv;
                  }
                  else
                  {
                     itemValue = (String) ObjectUtilities.safeInvoke(genericConversionMethod, this, field.getName());
                  }
               }
            }

            // attr is honoured only for scalar fields; array and collection values always become
            // element text.
            if (!isArray && !isCollection)
            {
               // With attr, the converted value becomes an attribute of the element at path.
               // Several fields can share one element this way, and the first of them in field
               // order creates it.
               String attr = fieldAnnotation.attr();
               if (ObjectUtilities.isNotEmpty(attr))
               {
                  // An attribute will be added to an existing, last element of the path
                  GenericItem item = root.getItemByPath(path);
                  if (!item.isError())
                  {
                     item.setAttribute(attr, itemValue);
                  }
                  else
                  {
                     // There was no item with that path, add it and set the value
                     root.addPath("", true, path);
                     root.getItemByPath(path).setAttribute(attr, itemValue);
                  }
               }
               else
               {
                  // Create item
                  root.addPath(itemValue, true, path);
               }
            }
            else
            {
               // Create one item per value, all in the same holding blocks
               for (String itemVal : itemValues)
               {
                  GenericItem holder = path.length > 1 ? root.getItemByPath(Arrays.copyOf(path, path.length - 1)) : root;
                  if (holder.isError())
                  {
                     root.addPath(itemVal, false, path);
                  }
                  else
                  {
                     ((GenericBlock) holder).addPath(itemVal, false, path[path.length - 1]);
                  }
               }
            }
         }
      }
      // Let subclasses add custom content; the root is kept if they did
      boolean addedExtraContent = buildExtraContent(resultRoot);
      // The test looks at the innermost root block. When no field or extra content landed there,
      // null is returned, and an enclosing buildContent then leaves this block out.
      if (root.getItemCount() == 0 && !addedExtraContent)
      {
         resultRoot = null;
      }
      return resultRoot;
   }

   /**
    * A method for trimming any item value
    * 
    * @see #trimItemValue()
    * 
    * @param src The item value
    * @return the parsed trimmed value
    */
   private String trimItemValue(String src)
   {
      // null passes through unchanged.
      if (src == null)
      {
         return src;
      }
      if (trimItemValue())
      {
         return src.trim();
      }
      else
      {
         return src;
      }
   }

   /**
    * Indicates if item values should be trimmed.
    * <p>
    * Override and return true, if the XBlock wants to trim values
    * <br/>
    * 
    * @return return true if the item values must be trimmed.
    */
   public boolean trimItemValue()
   {
      return false;
   }

   /**
    * Optional method for custom specific at the end of {@link #buildContent()}
    * 
    * @param root (required, mandatory) The root {@link GenericBlock}
    * @return return true if extra custom content was added to the root. Default is false.
    */
   public boolean buildExtraContent(GenericBlock root)
   {
      return false;
   }

   /**
    * Helper method used by the parsing logic
    * 
    * @param clazz the Field type to instantiate
    * @param block the {@link GenericBlock} to use as source
    * @return the new instance
    */
   protected XBlock instantiateXBlockField(Class<?> clazz, GenericBlock block) throws InstantiationException, IllegalAccessException
   {
      // The field type needs an accessible no-argument constructor; block is not used by this
      // implementation.
      return (XBlock) clazz.newInstance();
   }

   /**
    * Parses a Field that is a subclass of {@link XBlock}
    * 
    * @param obj   the instance of this class on which the field is present
    * @param field the {@link Field} to parse
    * @param item  the field source {@link GenericItem}
    */
   private void parseXBlockField(Object obj, Field field, GenericItem item)
   {
      // A missing element leaves the field unchanged.
      if (item == null || item.isError())
      {
         return;
      }
      try
      {
         // The item at the field path must be a block; a plain item fails this cast.
         GenericBlock block = (GenericBlock) item;
         XBlock xBlock = instantiateXBlockField(field.getType(), block);
         ObjectUtilities.safeSet(field, obj, xBlock);
         // Source and parent are set before parseFields because the child's getters resolve paths
         // against its own source.
         xBlock.setXmlSource(block);
         xBlock.setParent(this);
         xBlock.parseFields();
      }
      catch (InstantiationException ie)
      {
         XMLLogger.error("Could not instantiate", ie);
      }
      catch (IllegalAccessException iae)
      {
         XMLLogger.error("Could not access", iae);
      }
   }

   /**
    * Parses a Field that is an array(or collection) of subclasses of {@link XBlock}
    * 
    * @param obj          the instance of this class on which the field is present
    * @param field        the {@link Field} to parse
    * @param isCollection true if the field is a collection instead of an array
    */
   private void parseXBlockFieldArray(Object obj, Field field, boolean isCollection)
   {
      ArrayList<String> path = new ArrayList<String>();
      // Elements are found by the last path entry under the block addressed by the remaining root
      // and field path.
      String itemName = getXmlItemNameAndPath(field.getName(), path);

      GenericItem localParent = getItemByPath(path);
      // A missing holder, or one without matching elements, leaves the field unchanged rather than
      // emptied.
      if (localParent.isError())
      {
         return;
      }
      Collection<GenericBlock> blocks = ((GenericBlock) localParent).findBlocks(itemName);
      if (blocks.isEmpty())
      {
         return;
      }

      XBlock[] objs = null;
      Collection<XBlock> cobjs = null;
      if (isCollection)
      {
         cobjs = instantiateCollection(field, blocks.size());
      }
      else
      {
         objs = instantiateArray(field, blocks.size());
      }

      int n = 0;
      for (GenericBlock block : blocks)
      {
         try
         {
            // Collection elements take their class from the field's first type argument, array
            // elements from the component type.
            XBlock xobj = isCollection ? instantiateXBlockField(ObjectUtilities.getTypeArgument(field, 0), block) : instantiateXBlockField(field.getType().getComponentType(), block);
            xobj.setXmlSource(block);
            xobj.setParent(this);
            xobj.parseFields();
            if (isCollection)
            {
               cobjs.add(xobj);
            }
            else
            {
               objs[n++] = xobj;
            }
         }
         catch (InstantiationException ie)
         {
            // A failed instantiation is logged and skipped. An array keeps the length
            // blocks.size(), so its trailing slots stay null.
            XMLLogger.error("Could not instantiate", ie);
         }
         catch (IllegalAccessException iae)
         {
            XMLLogger.error("Could not access", iae);
         }
      }
      ObjectUtilities.safeSet(field, obj, isCollection ? cobjs : objs);
   }

   /**
    * Parses all the annotated class fields
    */
   public void parseFields()
   {
      Class<?> cls = getClass();
      for (Field field : getAnnotatedFields(AnnXField.class))
      {
         Class<?> fieldType = field.getType();
         String fieldName = field.getName();
         boolean isCollectionOfXBlock = ObjectUtilities.isFieldCollectionOfType(field, XBlock.class);
         // Nested blocks and their arrays or collections are parsed recursively and skip the
         // getter lookup below.
         if (XBlock.class.isAssignableFrom(fieldType))
         {
            // The field is an XBlock
            parseXBlockField(this, field, getFieldItem(field.getName()));
            continue;
         }
         else if (XBlock[].class.isAssignableFrom(fieldType) || isCollectionOfXBlock)
         {
            // The field is an array or collection of XBlock
            parseXBlockFieldArray(this, field, isCollectionOfXBlock);
            continue;
         }

         AnnXField annotation = field.getAnnotation(AnnXField.class);
         String attributeName = annotation.attr();
         boolean isAttribute = ObjectUtilities.isNotEmpty(attributeName);
         boolean isArray = fieldType.isArray();
         boolean isCollection = Iterable.class.isAssignableFrom(fieldType);
         // String fields, String arrays and String collections are read through XBlock's own
         // getField, getFieldAttribute, getFieldArray or getFieldCollection.
         boolean isStringType = String.class.equals(fieldType) ||
                                (isArray && String[].class.equals(fieldType)) ||
                                (isCollection && String.class.equals(ObjectUtilities.getTypeArgument(field, 0)));
         String getterMethodSufix = "Field";
         if (isAttribute)
         {
            getterMethodSufix += "Attribute";
         }
         String getterMethodPrefix = fieldType.getSimpleName();
         if (isArray)
         {
            getterMethodSufix += "Array";
            getterMethodPrefix = fieldType.getComponentType().getSimpleName();
         }
         else if (isCollection)
         {
            getterMethodSufix += "Collection";
            getterMethodPrefix = ObjectUtilities.getTypeArgument(field, 0).getSimpleName();
         }

         // Check for a getter for that fieldType class like getIntegerField, or getIntegerFieldAttribute
         Method getFieldMethod = null;
         if (isStringType)
         {
            getFieldMethod = isAttribute ? ObjectUtilities.getMethod(XBlock.class, "get" + getterMethodSufix, String.class, String.class)
                  : ObjectUtilities.getMethod(XBlock.class, "get" + getterMethodSufix, String.class);
         }
         else
         {
            // Other types look for get<Type>Field, with an optional Attribute and then Array or
            // Collection suffix. For arrays and collections the type is the component or the first
            // type argument, e.g. getIntegerFieldArray for an Integer[] field.
            getFieldMethod = isAttribute ? ObjectUtilities.findMethod(cls, "get" + getterMethodPrefix + getterMethodSufix, XBlock.class, String.class, String.class)
                  : ObjectUtilities.findMethod(cls, "get" + getterMethodPrefix + getterMethodSufix, XBlock.class, String.class);
         }

         Object value = null;
         if (getFieldMethod != null)
         {
            // Try first the field specific method get<type>Field, or get<type>FieldAttribute
            value = isAttribute ? ObjectUtilities.safeInvoke(getFieldMethod, this, fieldName, attributeName) : ObjectUtilities.safeInvoke(getFieldMethod, this, fieldName);
         }
         else
         {
            // Without a typed getter, the text goes through XConverter.stringTo via the generic
            // getters.
            if (isArray)
            {
               // Non string array field, use getGenericFieldArrayValues() having field.getType().getComponentType() as the type argument for conversion
               getFieldMethod = ObjectUtilities.getMethod(XBlock.class, "getGenericFieldArrayValues", String.class, Class.class);
               value = ObjectUtilities.safeInvoke(getFieldMethod, this, fieldName, fieldType.getComponentType());
            }
            else if (isCollection)
            {
               // Non string collection field, use getGenericFieldCollectionValues() having the collection's type argument as the type for conversion
               getFieldMethod = ObjectUtilities.getMethod(XBlock.class, "getGenericFieldCollectionValues", String.class, Class.class);
               value = ObjectUtilities.safeInvoke(getFieldMethod, this, fieldName, ObjectUtilities.getTypeArgument(field, 0));
            }
            else if (isAttribute)
            {
               // No specific method defined for this field type and isAttribute, try get Generic method for conversion
               getFieldMethod = ObjectUtilities.getMethod(XBlock.class, "getGenericFieldAttributeValue", String.class, String.class, Class.class);
               value = ObjectUtilities.safeInvoke(getFieldMethod, this, fieldName, attributeName, fieldType);
            }
            else
            {
               // No specific method get<type>Field defined for this field... use the generic field value with the default converter (XConverter)
               getFieldMethod = ObjectUtilities.getMethod(XBlock.class, "getGenericFieldValue", String.class, Class.class);
               value = ObjectUtilities.safeInvoke(getFieldMethod, this, fieldName, fieldType);
            }
         }
         // The field is assigned even when the value is null, so a missing element clears a
         // previous value.
         ObjectUtilities.setFieldValue(this, value, field);
      }
      // Custom parse methods run after every annotated field is set, so they can read those
      // fields.
      parseExtraFieldsFinal();
   }

   /**
    * Parses additional implementation-dependent field values.
    * <br/>
    * Use it only in a last instance, normally should be used the annotations!
    */
   private final void parseExtraFieldsFinal()
   {
      Class<?> cls = getClass();
      for (Field field : getAnnotatedFields(AnnXField.class))
      {
         String methodName = ObjectUtilities.buildMethodName(METHOD_PREFIX_PARSE, field.getName());
         // A no-argument parse<Field> method on the runtime class takes precedence. Otherwise
         // parse<Field>(String) on the declaring class receives the raw attribute or element text.
         // parseExtraFields runs after all of these.
         Method parseMethod = ObjectUtilities.findMethod(cls, methodName, XBlock.class);
         if (parseMethod == null)
         {
            parseMethod = ObjectUtilities.getMethod(field.getDeclaringClass(), methodName, String.class);
            if (parseMethod != null)
            {
               // The parse method takes the raw source value (attribute or item value) as a String
               AnnXField ann = field.getAnnotation(AnnXField.class);
               String value = ObjectUtilities.isNotEmpty(ann.attr()) ? getFieldAttribute(field.getName(), ann.attr()) : getField(field.getName());
               ObjectUtilities.safeInvoke(parseMethod, this, value);
            }
         }
         else
         {
            ObjectUtilities.safeInvoke(parseMethod, this);
         }
      }
      parseExtraFields();
   }

   /**
    * Override to implement additional parsing process after {@link #parseFields()}
    */
   public void parseExtraFields()
   {
   }

   /**
    * To be used only by the implementation classes
    * 
    * @param path the source {@link GenericItem} path
    */
   public GenericItem getItemByPath(List<String> path)
   {
      GenericBlock localXmlSource = getXmlSource();
      if (localXmlSource == null)
      {
         // The source must be set before fields are read. A null or empty path returns the source
         // itself.
         throw new RuntimeException("xmlSource is null, must be initialized before trying to populate fields. (path: " + path + ")");
      }
      if (path != null && !path.isEmpty())
      {
         String[] fieldPath = path.toArray(new String[path.size()]);
         return getXmlSource().getItemByPath(fieldPath);
      }
      else
      {
         return getXmlSource();
      }
   }

   /**
    * Returns the source {@link GenericItem} path for the supplied field name
    * 
    * @param fieldName the Field name
    * @return the corresponding 'path' as a String[] array
    */
   public String[] getFieldPath(String fieldName)
   {
      assert fieldName != null;

      Class<?> cls = getClass();
      // An empty array is returned when the field or its AnnXField annotation is not found.
      Field field = ObjectUtilities.findMember(cls, fieldName, XBlock.class);
      if (field != null)
      {
         AnnXField fieldAnnotation = field.getAnnotation(AnnXField.class);
         if (fieldAnnotation != null)
         {
            return fieldAnnotation.path();
         }
      }
      return new String[0];
   }

   /**
    * Determines the root path (source {@link GenericBlock} path)
    * 
    * @param fieldName the Field name
    * @return the corresponding 'path' as a String[] array
    */
   protected String[] getRootPath(String fieldName)
   {
      // This implementation ignores fieldName.
      AnnXBlock clsAnnotation = getClass().getAnnotation(AnnXBlock.class);
      if (clsAnnotation != null)
      {
         return clsAnnotation.root();
      }
      return new String[0];
   }

   /**
    * Returns the source {@link GenericItem} short root path (everything from the first to last position of the root).
    * eg: [A, B, C, D] -> [B, C, D]
    * 
    * @param fieldName the Field name
    * @return the corresponding 'path' as a String[] array
    */
   protected String[] getRootPathShort(String fieldName)
   {
      // The first root name is the source element itself, so it is dropped before field paths are
      // resolved relative to the source.
      String[] rootPath = getRootPath(fieldName);
      if (ObjectUtilities.isNotEmpty(rootPath))
      {
         return Arrays.copyOfRange(rootPath, 1, rootPath.length);
      }
      else
      {
         return new String[0];
      }
   }

   /**
    * Used in case the field value is not a collection/array
    * 
    * @param fieldName the field name
    * @return the {@link GenericItem}
    */
   protected GenericItem getFieldItem(String fieldName)
   {
      ArrayList<String> path = new ArrayList<String>();
      // Example: root {"Doc","Hdr"} and field path {"Id"} resolve ["Hdr","Id"] under the Doc
      // source element.
      Collections.addAll(path, getRootPathShort(fieldName));
      Collections.addAll(path, getFieldPath(fieldName));
      return getItemByPath(path);
   }

   /**
    * Returns the supplied value as a String
    * 
    * @param fieldName the field name
    * @return the field value formated as a String
    */
   public String getField(String fieldName)
   {
      GenericItem item = getFieldItem(fieldName);
      return item.isError() ? null : trimItemValue(item.getValue());
   }

   /**
    * Returns the attribute value as a String
    * 
    * @param fieldName     the field name
    * @param attributeName the field attribute name
    * @return the field value formated as a String
    */
   public String getFieldAttribute(String fieldName, String attributeName)
   {
      return getFieldItem(fieldName).getAttribute(attributeName);
   }

   /*
    * Return the name of the items as (Block)BlockList model item and the path from the source block to the root block of those items.
    */
   private String getXmlItemNameAndPath(String fieldName, ArrayList<String> path)
   {
      assert path != null;

      // Create the path out of root and field paths
      Collections.addAll(path, getRootPathShort(fieldName));
      String[] fieldPath = getFieldPath(fieldName);
      Collections.addAll(path, fieldPath);

      // Find the holding block items with the common item name as the last element of the path
      String itemName = fieldPath[fieldPath.length - 1];
      path.remove(path.size() - 1);
      return itemName;
   }

   /**
    * Returns the array of values for the specified field
    * 
    * @param fieldName the field name
    * @return the field values array as String
    */
   protected String[] getFieldArray(String fieldName)
   {
      assert fieldName != null;

      ArrayList<String> path = new ArrayList<String>();
      String itemName = getXmlItemNameAndPath(fieldName, path);

      GenericItem localParent = getItemByPath(path);
      // null is returned when the holder is missing, an empty array when it has no matching items.
      // Values are trimmed only if trimItemValue() is true.
      if (localParent.isError())
      {
         return null;
      }
      GenericBlock parentBlock = (GenericBlock) localParent;
      Collection<GenericItem> items = parentBlock.findItemsByName(itemName);

      String[] values = new String[items.size()];
      int n = 0;
      for (GenericItem item : items)
      {
         values[n++] = trimItemValue(item.getValue());
      }

      return values;
   }

   /**
    * Returns the collection of values for the specified field
    * 
    * @param fieldName the field name
    * @return the field values collection as String
    */
   protected Collection<String> getFieldCollection(String fieldName)
   {
      assert fieldName != null;

      ArrayList<String> path = new ArrayList<String>();
      String itemName = getXmlItemNameAndPath(fieldName, path);

      GenericItem localParent = getItemByPath(path);
      if (localParent.isError())
      {
         return null;
      }
      GenericBlock parentBlock = (GenericBlock) localParent;
      Collection<GenericItem> items = parentBlock.findItemsByName(itemName);

      // The collection type comes from the field of that name, so fieldName must name a collection
      // field of this class.
      Collection<String> values = instantiateCollection(fieldName, items.size());
      for (GenericItem item : items)
      {
         values.add(trimItemValue(item.getValue()));
      }

      return values;
   }

   /**
    * Returns the typed value for the supplied field name
    * <p>
    * One needs to define a <b>converter these in the child class</b> having encoded the format
    * 
    * @param fieldName the field name
    * @param clsT      the Class to cast the field value into
    * @return the typed content fo the field
    */
   protected <T> T getGenericFieldValue(String fieldName, Class<T> clsT)
   {
      assert getConverter() != null;

      String fieldValueAsString = getField(fieldName);
      XConverter formatter = getConverter();
      return formatter.stringTo(fieldValueAsString, clsT);
   }

   /**
    * Returns the typed value for the supplied field attribute name
    * <p>
    * One needs to define a <b>converter these in the child class</b> having encoded the format
    * 
    * @param fieldName     the field name
    * @param attributeName the name of the attribute
    * @param clsT          the Class to cast the field value into
    * 
    * @return the typed content fo the field
    */
   protected <T> T getGenericFieldAttributeValue(String fieldName, String attributeName, Class<T> clsT)
   {
      assert getConverter() != null;

      String fieldValueAsString = getFieldAttribute(fieldName, attributeName);
      XConverter formatter = getConverter();
      return formatter.stringTo(fieldValueAsString, clsT);
   }

   /**
    * Returns the field values
    * <p>
    * One needs to define a <b>converter these in the child class</b> having encoded the format
    * 
    * @param fieldName the field name
    * @param clsT      Class to cast each array member
    * 
    * @return the array content of the field
    */
   protected <T> T[] getGenericFieldArrayValues(String fieldName, Class<T> clsT)
   {
      assert getConverter() != null;

      String[] fieldValuesAsString = getFieldArray(fieldName);
      // The generic array and collection getters return null, not an empty result, when nothing
      // matches.
      if (fieldValuesAsString == null || fieldValuesAsString.length <= 0)
      {
         return null;
      }

      // The array type follows the field's component type, not clsT, so the converted values must
      // fit that type.
      Object[] values = instantiateArray(fieldName, fieldValuesAsString.length);
      XConverter formatter = getConverter();

      for (int i = 0; i < fieldValuesAsString.length; i++)
      {
         values[i] = formatter.stringTo(fieldValuesAsString[i], clsT);
      }
      return (T[]) values;
   }

   /**
    * Returns the field values
    * <p>
    * One needs to define a <b>converter these in the child class</b> having encoded the format
    * 
    * @param fieldName the field name
    * @param clsT      Class to cast each member of the collection
    * 
    * @return the collection content of the field
    */
   protected <T> Collection<T> getGenericFieldCollectionValues(String fieldName, Class<T> clsT)
   {
      assert getConverter() != null;

      String[] fieldValuesAsString = getFieldArray(fieldName);
      if (fieldValuesAsString == null || fieldValuesAsString.length <= 0)
      {
         return null;
      }

      Collection<T> values = instantiateCollection(fieldName, fieldValuesAsString.length);
      XConverter formatter = getConverter();

      for (int i = 0; i < fieldValuesAsString.length; i++)
      {
         values.add(formatter.stringTo(fieldValuesAsString[i], clsT));
      }
      return values;
   }

   /**
    * Returns the {@link Integer} value of the specified field name
    * 
    * @param fieldName the field name
    * @return the content of the field
    */
   public Integer getIntegerField(String fieldName)
   {
      return getGenericFieldValue(fieldName, Integer.class);
   }

   /**
    * Returns the {@link Integer} array value of the specified field name
    * 
    * @param fieldName the field name
    * @return the content of the field
    */
   public Integer[] getIntegerFieldArray(String fieldName)
   {
      return getGenericFieldArrayValues(fieldName, Integer.class);
   }

   /**
    * Returns the {@link Integer} list value of the specified field name
    * 
    * @param fieldName the field name
    * @return the content of the field
    */
   public Collection<Integer> getIntegerFieldCollection(String fieldName)
   {
      return getGenericFieldCollectionValues(fieldName, Integer.class);
   }


   /**
    * Returns the String representation of the supplied field based on this class object field value
    * 
    * @param fieldName the field name
    * @param clsT      Class of the field name
    * 
    * @return the converted field content
    */
   protected <T> String convertGenericFieldValue(String fieldName, Class<T> clsT)
   {
      assert getConverter() != null;

      T fieldValue = (T) ObjectUtilities.getFieldValue(this, fieldName);
      XConverter formatter = getConverter();
      return formatter.toString(fieldValue);
   }

   /**
    * Returns the String representation of the supplied field based on this class object field {@link Integer} value
    * 
    * @param fieldName the field name
    * 
    * @return the Integer content of the field
    */
   public String convertIntegerField(String fieldName)
   {
      return convertGenericFieldValue(fieldName, Integer.class);
   }

   /**
    * Returns the converter
    * 
    * @return the {@link XConverter}
    */
   public <T extends XConverter> T getConverter()
   {
      // Unchecked cast: the caller's expected type must match the installed converter, or the
      // caller gets a ClassCastException.
      return (T) converter;
   }

   /**
    * Sets the converter
    * 
    * @param converter The {@link XConverter} to set
    */
   public void setConverter(XConverter converter)
   {
      this.converter = converter;
   }

   /**
    * Returns the source {@link GenericBlock}
    * 
    * @return the {@link GenericBlock}
    */
   public GenericBlock getXmlSource()
   {
      return xmlSource;
   }

   /**
    * Sets the source {@link GenericBlock}
    * 
    * @param xmlSource the {@link GenericBlock} to set
    */
   public void setXmlSource(GenericBlock xmlSource)
   {
      this.xmlSource = xmlSource;
   }

   /**
    * Returns the parent, if defined, of this {@link XBlock}
    * 
    * @return the parent {@link XBlock} or null, nothing has been set.
    */
   public XBlock getParent()
   {
      return parent;
   }

   /**
    * Sets the parent of this {@link XBlock}
    * 
    * @param parent The parent {@link XBlock} to set as parent to this instance
    */
   public void setParent(XBlock parent)
   {
      this.parent = parent;
   }

   /**
    * Transforms this {@link XBlock} into its String XML representation
    */
   @Override
   public String toString()
   {
      if (getXmlSource() == null)
      {
         // A missing source is built from the fields and stored, so later field changes do not
         // show in toString or size() until the source is rebuilt. If nothing is built,
         // Object.toString is used.
         setXmlSource(buildContent());
      }
      if (getXmlSource() != null)
      {
         return getXmlSource().accept(new ToXmlVisitor());
      }
      else
      {
         return super.toString();
      }
   }

   private <T> Collection<T> instantiateCollection(Field field, int size)
   {
      assert field != null;

      Class<?> fieldType = field.getType();
      try
      {
         // A declared collection type with a no-argument constructor is used as is.
         Collection<T> values = (Collection<T>) fieldType.newInstance();
         return values;
      }
      catch (Exception e)
      {
         XMLLogger.debug("Could not instantiate: ", e);
         // Otherwise Collection, Iterable and List get an ArrayList. Set gets a TreeSet, whose
         // elements must be mutually comparable. Any other type throws, with the type and its
         // argument in the message.
         if (!fieldType.isAssignableFrom(List.class))
         {
            if (fieldType.isAssignableFrom(Set.class))
            {
               return new TreeSet<T>();
            }
            String exceptionMessage = "Cannot instantiate type: " + fieldType.getCanonicalName();
            Class<?> genericType = ObjectUtilities.getTypeArgument(field, 0);
            if (genericType != null)
            {
               exceptionMessage += "<" + genericType.getCanonicalName() + ">";
            }
            if (fieldType.isInterface())
            {
               exceptionMessage += " because it's an interface.";
            }
            else
            {
               exceptionMessage += " because it doesn't have a default constructor.";
            }
            throw new RuntimeException(exceptionMessage);
         }
         // size is only the initial capacity.
         return size > 0 ? new ArrayList<T>(size) : new ArrayList<T>();
      }
   }

   private <T> Collection<T> instantiateCollection(String fieldName, int size)
   {
      Field field = ObjectUtilities.getMember(getClass(), fieldName);
      return instantiateCollection(field, size);
   }

   private <T> T[] instantiateArray(Field field, int size)
   {
      return (T[]) Array.newInstance(field.getType().getComponentType(), size);
   }

   private <T> T[] instantiateArray(String fieldName, int size)
   {
      Field field = ObjectUtilities.getMember(getClass(), fieldName);
      return instantiateArray(field, size);
   }

   /**
    * Returns an estimate of the size of the XML representation of this {@link XBlock}. This size is a character count and should not be used to ensure a maximum buffer length, therefore it is NOT in bytes!
    * 
    * @return an estimate of the size of this {@link XBlock} in characters.
    */
   public int size()
   {
      return size(false);
   }

   /**
    * Returns an estimate of the size of the XML representation of this {@link XBlock}. This size is a character count and should not be used to ensure a maximum buffer length, therefore it is NOT in bytes!
    * 
    * @param rebuildContent if set to true will not use the current source {@link GenericBlock}, built from previous parsing process and will recreate it with the current field content.
    * @return an estimate of the size of this {@link XBlock} in characters.
    */
   private int size(boolean rebuildContent)
   {
      // The result is the character count of the XML text, taken from the stored source unless
      // rebuildContent is set. A block with no content has size 0.
      GenericBlock localXmlSource = getXmlSource();
      if (localXmlSource == null || rebuildContent)
      {
         localXmlSource = buildContent();
         setXmlSource(localXmlSource);
      }
      return localXmlSource == null ? 0 : ParserXML.toString(localXmlSource).length();
   }

   /**
    * Produce a human readable String of all non-empty annotated fields; nested XBlocks are processed recursively
    * 
    * @return a human-readable string of this XBlock
    */
   public String toDebugString()
   {
      StringBuilder result = new StringBuilder();
      for (Field mxField : getAnnotatedFields(AnnXField.class))
      {
         Object value = ObjectUtilities.safeGet(mxField, this);
         // Empty values are skipped, and nested blocks contribute their own lines without the
         // field name.
         if (!ObjectUtilities.isNotEmpty(value))
         {
            continue;
         }
         if (XBlock[].class.isAssignableFrom(mxField.getType()))
         {
            for (XBlock mtBlock : (XBlock[]) value)
            {
               result.append(mtBlock.toDebugString());
            }
         }
         else if (XBlock.class.isAssignableFrom(mxField.getType()))
         {
            XBlock mtBlock = (XBlock) value;
            result.append(mtBlock.toDebugString());
         }
         else if (ObjectUtilities.isFieldCollectionOfType(mxField, XBlock.class))
         {
            for (XBlock xobj : (Iterable<XBlock>) value)
            {
               result.append(xobj.toDebugString());
            }
         }
         else
         {
            result.append(mxField.getName());
            result.append(" = ");
            result.append(value);
            result.append('\n');
         }
      }
      if (result.length() > 0)
      {
         return result.toString();
      }
      else
      {
         return super.toString();
      }
   }

   /**
    * @return true if any of the fields annotated with AnnXField annotation contain splittable = true
    */
   public boolean isSplittable()
   {
      for (Field field : getAnnotatedFields(AnnXField.class))
      {
         AnnXField ann = field.getAnnotation(AnnXField.class);
         if (ann.splittable())
         {
            return true;
         }
      }
      return false;
   }

   /**
    * Splits this {@link XBlock} into several instances of the same class, each with a size up to maxMessageSize where possible.
    * <p>
    * The elements of the XBlock array fields marked {@link AnnXField#splittable()} are distributed over copies of this
    * instance that keep all non-splittable content. Elements that do not fit on their own are split recursively.
    * Counter and counter indicator fields of the resulting instances are set according to their position.
    * <p>
    * If this instance is not splittable, already fits into maxMessageSize, maxMessageSize is not positive, or nothing
    * could be split, an array containing a single deep copy of this instance is returned.
    * 
    * @param maxMessageSize maximum size (in characters) of the resulting split messages
    * @return a sequence of the same XBlock class instances containing part of the content of this XBlock
    */
   public XBlock[] split(int maxMessageSize)
   {
      XBlock[] results = null;
      try
      {
         // isSplittable() is tested first, so size() is only computed for splittable blocks.
         // size() builds and stores xmlSource when it is null.
         if (!isSplittable() || (size() <= maxMessageSize) || maxMessageSize <= 0)
         {
            results = ObjectUtilities.newArrayInstance(getClass(), 1);
            results[0] = (XBlock) this.deepClone();
            return results;
         }
         List<Field> splittableFields = new ArrayList<Field>();
         ArrayList<Pair<Field, Integer>> counterFields = new ArrayList<Pair<Field, Integer>>();
         ArrayList<Pair<Field, boolean[]>> counterIndFields = new ArrayList<Pair<Field, boolean[]>>();
         for (Field field : getAnnotatedFields(AnnXField.class))
         {
            AnnXField ann = field.getAnnotation(AnnXField.class);
            if ((Boolean) ann.splittable())
            {
               splittableFields.add(field);
            }
            if (((Boolean) ann.counter()).booleanValue())
            {
               counterFields.add(new Pair<Field, Integer>(field, Integer.valueOf(ann.counterStartIndex())));
            }
            if (ann.counterIndicators().length > 0)
            {
               counterIndFields.add(new Pair<Field, boolean[]>(field, ann.counterIndicators()));
            }
         }
         // This clone, with every splittable array set to null, is the template for all results.
         // size(true) rebuilds its content from the current fields instead of reusing a stored
         // source.
         XBlock xBlockNoSplitFields = (XBlock) this.deepClone();
         for (Field field : splittableFields)
         {
            // Fields marked splittable must be XBlock arrays; any other type fails this cast, and
            // split throws a RuntimeException.
            XBlock[] splitMember = (XBlock[]) ObjectUtilities.getFieldValue(this, field.getName());
            if (splitMember != null)
            {
               ObjectUtilities.setFieldValue(xBlockNoSplitFields, null, field);
            }
         }
         int minimumSize = xBlockNoSplitFields.size(true);
         ArrayList<XBlock> splitList = new ArrayList<XBlock>();
         // The elements are taken from a copy, so this instance keeps its arrays and their parents.
         XBlock source = (XBlock) this.deepClone();
         for (Field field : splittableFields)
         {
            XBlock[] splitMember = (XBlock[]) ObjectUtilities.getFieldValue(source, field.getName());
            if (splitMember == null || splitMember.length == 0)
            {
               continue;
            }
            int currentPosition = 0;
            while (currentPosition < splitMember.length)
            {
               int splitMemberSize = splitMember[currentPosition].size();

               // minimumSize is the size with every splittable array removed. An element that
               // cannot fit next to it even alone is split recursively into the space left, which
               // is at least 1 character.
               if (minimumSize + splitMemberSize > maxMessageSize)
               {
                  // The element does not fit even alone, split it further
                  int newSplitSize = maxMessageSize - minimumSize;
                  if (newSplitSize < 1)
                  {
                     newSplitSize = 1;
                  }
                  // A nested split that cannot divide the element returns one deep copy; that copy
                  // then gets a block of its own even though it exceeds maxMessageSize.
                  XBlock[] splits = splitMember[currentPosition].split(newSplitSize);
                  int splitsLength = splits.length;
                  if (splitsLength == 0)
                  {
                     // nothing to do in case of the zero split size
                     break;
                  }
                  else if (splitsLength == 1)
                  {
                     // the single split gets its own block, move on to the next element
                     currentPosition++;
                  }
                  else
                  {
                     // the last split replaces the current element and is processed again,
                     // all previous splits go into their own XBlock's
                     splitsLength--;
                     // The last piece replaces the current element in splitMember and is examined
                     // again, so it can share a block with the following elements. The earlier
                     // pieces each get a block of their own below.
                     splitMember[currentPosition] = splits[splitsLength];
                  }
                  // Each block here is a deep copy of the non-splittable content holding a
                  // one-element array, and the piece's parent is pointed at that copy.
                  for (int i=0; i<splitsLength; i++)
                  {
                     // this is the copy block:
                     XBlock xBlock = (XBlock) xBlockNoSplitFields.deepClone();
                     // and this is the array to be populated in it:
                     XBlock[] newSplitMember = instantiateArray(field, 1);
                     newSplitMember[0] = splits[i];
                     newSplitMember[0].setParent(xBlock);
                     ObjectUtilities.setFieldValue(xBlock, newSplitMember, field);
                     splitList.add(xBlock);
                  }
               }
               else
               {
                  // Group the following elements into a new XBlock while the size stays below the maximum
                  XBlock newBlock = (XBlock) xBlockNoSplitFields.deepClone();
                  int i = currentPosition;
                  int currentSize;
                  // Element sizes are added to the base size until the running total reaches
                  // maxMessageSize; afterwards i is one past the last element added. Example: base
                  // 100, max 250, elements of 60 each give totals 160, 220 and 280, so i stops at
                  // currentPosition + 3.
                  for (currentSize = newBlock.size(); currentSize<maxMessageSize && i<splitMember.length; i++)
                  {
                     currentSize += splitMember[i].size();
                  }
                  // When the base size alone already reaches the maximum, no element was added; i
                  // is moved forward so the steps below still take one element.
                  if (i == currentPosition)
                  {
                     i++;
                  }
                  // The element added last is left out of this group, and currentPosition = i - 1
                  // makes the next round start on it. In the example above myLength is 2. The same
                  // rule applies when the loop stopped at the end of the array, even though that
                  // last element fit.
                  int myLength = i - currentPosition - 1;
                  // Taking no element would keep currentPosition where it is, so at least one
                  // element is taken, even if it alone passes maxMessageSize. The extra i++ moves
                  // currentPosition = i - 1 past it. currentSize starts at newBlock.size() and
                  // only grows, so the second test holds here.
                  if (myLength <= 0 && currentSize >= newBlock.size())
                  {
                     // take at least one element
                     myLength = 1;
                     i++;
                  }
                  XBlock[] newSplitMember = instantiateArray(field, myLength);
                  System.arraycopy(splitMember, currentPosition, newSplitMember, 0, myLength);
                  for (int k=0; k<myLength; k++)
                  {
                     newSplitMember[k].setParent(newBlock);
                  }
                  ObjectUtilities.setFieldValue(newBlock, newSplitMember, field);
                  splitList.add(newBlock);
                  // rewind to the next unprocessed element
                  currentPosition = i - 1;
               }
            }
         }
         // Nothing is placed when all splittable arrays are null or empty. The result is then a
         // single deep copy, and its counter fields are left as they are.
         if (splitList.isEmpty())
         {
            results = ObjectUtilities.newArrayInstance(getClass(), 1);
            results[0] = (XBlock) this.deepClone();
            return results;
         }
         else
         {
            results = ObjectUtilities.newArrayInstance(getClass(), splitList.size());
            results = splitList.toArray(results);
            // Counters are set before the content is rebuilt below, so the built XML carries the
            // final counter values.
            setCounterFields(results, counterFields, counterIndFields);
         }
         for (XBlock block : results)
         {
            // since the split instance is built directly through introspection, we need to
            // build its GenericBlock representation.
            adjustSplitBlock(block);
            block.setXmlSource(block.buildContent());
         }
         return results;
      }
      catch (Exception e)
      {
         // Every exception, including reflection and cast failures from nested splits, reaches the
         // caller wrapped in a RuntimeException.
         throw new RuntimeException(e);
      }
   }


   /**
    * Override and implement this for custom specific at the end of {@link #split(int)}
    * 
    * @param block
    *           the current XBlock to adjust before the content is finalized
    */
   public void adjustSplitBlock(XBlock block)
   {
      // by default do nothing
   }

   /**
    * Set the contents of the counter fields for new split.
    * 
    * @param results new split
    * @param counterFields counter field
    * @param counterIndFields counter indicator field
    */
   private void setCounterFields(XBlock[] results, ArrayList<Pair<Field, Integer>> counterFields, ArrayList<Pair<Field, boolean[]>> counterIndFields)
   {
      // A single result is numbered counterStartIndex and gets indicator entry [1], the same value
      // the non-final parts of a multi-part split get.
      if (results.length == 1)
      {
         for (Pair<Field, Integer> counterField : counterFields)
         {
            ObjectUtilities.setFieldValue(results[0], counterField.getSecond(), counterField.getFirst());
         }
         for (Pair<Field, boolean[]> counterIndField : counterIndFields)
         {
            // counterIndicators needs at least two entries: [0] for the last part, [1] for every
            // other part.
            boolean value = counterIndField.getSecond()[1];
            ObjectUtilities.setFieldValue(results[0], Boolean.valueOf(value), counterIndField.getFirst());
         }
         return;
      }

      for (int i=0; i< results.length; i++)
      {
         // In first part set all counter fields of XBlock to it's correct value
         for (Pair<Field, Integer> counterField : counterFields)
         {
            // Counters run from counterStartIndex upward; start 1 with three parts gives 1, 2, 3.
            ObjectUtilities.setFieldValue(results[i], Integer.valueOf(i+counterField.getSecond()), counterField.getFirst());
         }
         // In the second part set the indicator field according to split:
         if (i == results.length - 1)
         {
            // Final XBlock is the last one
            for (Pair<Field, boolean[]> counterIndField : counterIndFields)
            {
               boolean value = counterIndField.getSecond()[0];
               ObjectUtilities.setFieldValue(results[i], Boolean.valueOf(value), counterIndField.getFirst());
            }
         }
         else
         {
            // Final XBlock not set, continue message
            for (Pair<Field, boolean[]> counterIndField : counterIndFields)
            {
               boolean value = counterIndField.getSecond()[1];
               ObjectUtilities.setFieldValue(results[i], Boolean.valueOf(value), counterIndField.getFirst());
            }
         }
      }
   }
   
   /**
    * Creates a deep copy of this instance.
    *
    * @return the deep clone copy of <code>this</code> instance
    */
   protected Object deepClone()
   {
      return ObjectUtilities.deepCopy(this);
   }

   /**
    * Returns the name of the root element of this XBlock, the first element of its annotated root path.
    *
    * @return the root name or <code>null</code> if it doesn't exist.
    */
   public String getRootName()
   {
      AnnXBlock clsAnnotation = getClass().getAnnotation(AnnXBlock.class);
      // Requires the AnnXBlock annotation; without it this throws before the empty-root check.
      String[] rootPath = clsAnnotation.root();
      if (rootPath == null || rootPath.length <= 0)
      {
         return null;
      }
      return rootPath[0];
   }


}
