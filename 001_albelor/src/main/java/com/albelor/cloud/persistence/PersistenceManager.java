package com.albelor.cloud.persistence;

import com.albelor.cloud.bean.Filter;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.List;

import javax.ejb.CreateException;
import javax.ejb.DuplicateKeyException;
import javax.ejb.EJBException;
import javax.ejb.EntityContext;
import javax.ejb.FinderException;
import javax.ejb.RemoveException;

/**
 * Reads and writes the rows of entity beans mapped with @Table and @Column. Finders return
 * primary key objects, as the ejbFind methods of a BMP entity do.
 */
public interface PersistenceManager {

	/**
	 * The mapping of one entity bean class: its table, key and other columns.
	 */
	public interface EntityTypeInfo {
		String tableName();
		BeanPropInfo[] primaryKey();
		BeanPropInfo[] propInfos();
		/** The non-key properties, then the key properties. */
		BeanPropInfo[] allPropInfo();
		PkTypeInfo pkTypeInfo();
		Class<?> type();
		BeanPropInfo getPropInfo(String propName);
	}

	/**
	 * One mapped property (column) of an entity bean.
	 */
	public interface BeanPropInfo {
		String cloumnName();
		Class<?> type();
		Method getMethod();
		Method setMethod();
		String propName();
		boolean isUnmodifiable();
		boolean isApplyCurrentTime();
		boolean isApplyUserName();
		boolean isCryption();
	}

	/**
	 * The primary key class of an entity bean and its public key fields.
	 */
	public interface PkTypeInfo {
		Class<?> type();
		PkFieldInfo[] fields();
		Object getPkObject(Object entity);
		PkFieldInfo getField(String propName);
	}

	/**
	 * One public field of a primary key class.
	 */
	public interface PkFieldInfo {
		String propName();
		Field field();
	}

	EntityTypeInfo getEntityTypeInfo(Class<?> type);

	void insert(Object entity) throws CreateException, EJBException, DuplicateKeyException;

	<T> T findByPrimaryKey(Class<?> type, T pk) throws FinderException;

	void load(Object pk, Object entity) throws EJBException;

	void remove(Class<?> type, Object pk) throws EJBException, RemoveException;

	List<Object> findAll(Class<?> type) throws FinderException;

	void store(Object entity) throws EJBException;

	/**
	 * The context whose caller principal names the user written into @ApplyUserName columns.
	 */
	void setContext(EntityContext context);

	List<Object> findByFilter(Class<?> type, Filter[] filters) throws FinderException;
}
