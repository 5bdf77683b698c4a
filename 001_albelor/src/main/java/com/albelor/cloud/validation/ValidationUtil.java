package com.albelor.cloud.validation;

import com.albelor.cloud.bean.Filter;
import com.albelor.cloud.validation.annotation.CustomEntityValidation;
import com.albelor.cloud.validation.annotation.DoubleRange;
import com.albelor.cloud.validation.annotation.FilterCondition;
import com.albelor.cloud.validation.annotation.Identity;
import com.albelor.cloud.validation.annotation.IdentityNullAllow;
import com.albelor.cloud.validation.annotation.IntoEntity;
import com.albelor.cloud.validation.annotation.NotNull;
import com.albelor.cloud.validation.annotation.NotNullContainer;
import com.albelor.cloud.validation.annotation.ReadOnly;
import com.albelor.cloud.validation.annotation.Size;
import com.albelor.cloud.validation.annotation.ValidateNotifyRelationInfo;
import com.albelor.notify.bean.NotifyRelationInfo;

import java.lang.annotation.Annotation;
import java.lang.reflect.AnnotatedElement;
import java.lang.reflect.Method;
import java.lang.reflect.Parameter;
import java.util.Arrays;
import java.util.Collection;
import java.util.regex.Pattern;

/**
 * The validation of the web service's arguments by the annotations of
 * com.albelor.cloud.validation.annotation on the parameters and, with @IntoEntity, on the getters
 * of the argument beans. An annotation with groups applies only when the group of the validation
 * is among them; one without groups always applies. The first violation found is thrown as a
 * ValidationFault whose element id is the annotation's elementId, or by default
 * "method.parameter" for a parameter and "bean.property" for a property (e.g.
 * "cloudUser.userId"), and whose validation id is the annotation's type name.
 */
public class ValidationUtil {
	/** An identifier: ASCII letters, digits, '.', '_' and '-'. */
	private static final Pattern IDENTITY = Pattern.compile("[A-Za-z0-9._-]+");

	private static final MethodValidator methodValidator = new MethodValidator();

	public static MethodValidator getMethodValidator() {
		return methodValidator;
	}

	/**
	 * Validation of the arguments of a method by the annotations on its parameters.
	 */
	public static class MethodValidator {
		/**
		 * @param group the validation group (e.g. "creation"), or null
		 */
		public void validate(Method method, Object[] args, String group) throws ValidationFault {
			Parameter[] params = method.getParameters();
			for (int i = 0; i < params.length; i++) {
				check(params[i], args[i], method.getName() + "." + params[i].getName(), group);
			}
		}
	}

	/**
	 * Checks the properties of entity and then its @CustomEntityValidation validator.
	 */
	@SuppressWarnings("unchecked")
	private static void validateEntity(Object entity, String group) throws ValidationFault {
		final Class<?> type = entity.getClass();
		for (Method getter: type.getMethods()) {
			String prop = propName(getter);
			if (prop != null && !getter.isAnnotationPresent(ReadOnly.class) && isChecked(getter)) {
				try {
					check(getter, getter.invoke(entity), elementId(type, prop), group);
				} catch (ReflectiveOperationException e) {
					throw new IllegalStateException(e);
				}
			}
		}

		CustomEntityValidation custom = type.getAnnotation(CustomEntityValidation.class);
		if (custom != null) {
			CustomEntityValidator<Object> validator;
			try {
				validator = custom.value().getDeclaredConstructor().newInstance();
			} catch (ReflectiveOperationException e) {
				throw new IllegalStateException(e);
			}
			validator.validate(entity, group, new EntityValidator.EntityContext() {
				@Override
				public EntityValidator.PropValidatorInfo getPropValidator(final String propName) {
					return new EntityValidator.PropValidatorInfo() {
						@Override
						public String elementId() {
							try {
								return annotatedId(type.getMethod("get" + Character.toUpperCase(propName.charAt(0)) + propName.substring(1)),
										ValidationUtil.elementId(type, propName));
							} catch (NoSuchMethodException e) {
								throw new IllegalArgumentException(propName, e);
							}
						}
					};
				}
			});
		}
	}

	/**
	 * Checks value, the value of a parameter or getter, by the annotations of element.
	 */
	private static void check(AnnotatedElement element, Object value, String defaultId, String group) throws ValidationFault {
		String elementId = annotatedId(element, defaultId);
		NotNull notNull = element.getAnnotation(NotNull.class);
		if (notNull != null && inGroup(notNull.groups(), group) && value == null) {
			throw fault(notNull, elementId, "validation.not_null");
		}
		Identity identity = element.getAnnotation(Identity.class);
		if (identity != null && inGroup(identity.groups(), group)) {
			checkIdentity(identity, (String) value, identity.max(), elementId);
		}
		IdentityNullAllow identityNullAllow = element.getAnnotation(IdentityNullAllow.class);
		if (identityNullAllow != null && inGroup(identityNullAllow.groups(), group) && value != null) {
			checkIdentity(identityNullAllow, (String) value, identityNullAllow.max(), elementId);
		}
		Size size = element.getAnnotation(Size.class);
		if (size != null && value != null && value.toString().length() > size.max()) {
			throw fault(size, elementId, "validation.size", size.max());
		}
		DoubleRange range = element.getAnnotation(DoubleRange.class);
		if (range != null && value != null && ((Number) value).doubleValue() < range.min()) {
			throw fault(range, elementId, "validation.double_range", range.min());
		}
		if (value == null) {
			return;
		}

		Collection<?> items = value instanceof Collection ? (Collection<?>) value
				: value instanceof Object[] ? Arrays.asList((Object[]) value) : null;
		NotNullContainer notNullContainer = element.getAnnotation(NotNullContainer.class);
		if (notNullContainer != null && items != null && items.contains(null)) {
			throw fault(notNullContainer, elementId, "validation.not_null_container");
		}
		FilterCondition filterCondition = element.getAnnotation(FilterCondition.class);
		if (filterCondition != null) {
			for (Object filter: items) {
				String name = ((Filter) filter).getName();
				if (!Arrays.asList(filterCondition.filters()).contains(name)) {
					throw fault(filterCondition, elementId, "validation.filter_condition", name);
				}
			}
		}
		ValidateNotifyRelationInfo notifyRelation = element.getAnnotation(ValidateNotifyRelationInfo.class);
		if (notifyRelation != null) {
			for (Object item: items) {
				NotifyRelationInfo info = (NotifyRelationInfo) item;
				checkIdentity(notifyRelation, info.getNotifyGroupId(), 1024, elementId + ".notifyGroupId");
				checkIdentity(notifyRelation, info.getNotifyId(), 64, elementId + ".notifyId");
			}
		}
		if (element.isAnnotationPresent(IntoEntity.class)) {
			for (Object entity: items != null ? items : Arrays.asList(value)) {
				if (entity != null) {
					validateEntity(entity, group);
				}
			}
		}
	}

	/**
	 * An identifier of 1 to max characters, each an ASCII letter, a digit, '.', '_' or '-'.
	 */
	private static void checkIdentity(Annotation annotation, String value, int max, String elementId) throws ValidationFault {
		if (value == null || value.length() > max || !IDENTITY.matcher(value).matches()) {
			throw fault(annotation, elementId, "validation.identity", max);
		}
	}

	private static boolean inGroup(String[] groups, String group) {
		return groups.length == 0 || Arrays.asList(groups).contains(group);
	}

	/** Whether the getter carries an annotation of the validation. */
	private static boolean isChecked(Method getter) {
		for (Annotation annotation: getter.getAnnotations()) {
			if (annotation.annotationType().getPackage() == NotNull.class.getPackage()) {
				return true;
			}
		}
		return false;
	}

	/** The property of a getter ("getCloudUserId": "cloudUserId"), or null. */
	private static String propName(Method method) {
		String name = method.getName();
		if (method.getParameterCount() != 0 || name.length() < 4 || !name.startsWith("get")) {
			return null;
		}
		return Character.toLowerCase(name.charAt(3)) + name.substring(4);
	}

	/** The default element id of a property: "cloudUser.parentCloudUserId". */
	private static String elementId(Class<?> type, String prop) {
		String bean = type.getSimpleName();
		return Character.toLowerCase(bean.charAt(0)) + bean.substring(1) + "." + prop;
	}

	/** The first non-empty elementId of the element's annotations, else defaultId. */
	private static String annotatedId(AnnotatedElement element, String defaultId) {
		for (Annotation annotation: element.getAnnotations()) {
			try {
				String id = (String) annotation.annotationType().getMethod("elementId").invoke(annotation);
				if (!id.isEmpty()) {
					return id;
				}
			} catch (ReflectiveOperationException e) {
				// an annotation without elementId
			}
		}
		return defaultId;
	}

	/** The fault of key, whose message has the element id as {0} and args from {1} on. */
	private static ValidationFault fault(Annotation annotation, String elementId, String key, Object... args) {
		Object[] messageArgs = new Object[args.length + 1];
		messageArgs[0] = elementId;
		System.arraycopy(args, 0, messageArgs, 1, args.length);
		ValidationFault v = new ValidationFault(ValidationMessages.getString(key, messageArgs));
		v.setElementId(elementId);
		v.setValidationId(annotation.annotationType().getName());
		return v;
	}
}
