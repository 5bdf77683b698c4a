/*
 * Maps annotated bean classes onto database tables and runs single-table insert, select, update
 * and delete statements for them through JDBC. getEntityTypeInfo reads the Table, Column and
 * related annotations of a class, builds metadata that pairs each column with its getter, its
 * setter and its key-object field, and caches the result. Every public data method calls it first.
 * The data methods turn that metadata into SQL with one placeholder per column, bind values by
 * declared property type through setupStatement or setupStatementForFilter, and read columns back
 * through getValues. Time and user-name properties are filled when a row is written, and Cryption
 * properties are encrypted with the constructor's key on write and decrypted on load; each call
 * opens its own connection from ConnectionManager and closes it in a finally block.
 */
package com.albelor.cloud.persistence;

import com.albelor.cloud.bean.Filter;
import com.albelor.cloud.util.aws.CryptionUtil;
import com.albelor.commons.util.ConnectionManager;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.ejb.CreateException;
import javax.ejb.DuplicateKeyException;
import javax.ejb.EJBException;
import javax.ejb.EntityContext;
import javax.ejb.FinderException;
import javax.ejb.RemoveException;

import org.jboss.logging.Logger;

public class PersistenceManagerImpl implements PersistenceManager {
	
	/**
	 * Metadata for one mapped class: the table name, the key columns, the other columns and the
	 * key-class description. propMap indexes key and non-key properties by name, so findByFilter
	 * can resolve a filter name with one lookup.
	 */
	private static class EntityTypeInfoImpl implements EntityTypeInfo {
		private String tableName;
		private Class<?> type;
		private PkTypeInfo pkTypeInfo;

		/**
		 * The arrays start empty rather than null, so allPropInfo and the setters below can loop
		 * over them before anything has been assigned.
		 */
		private BeanPropInfo[] primaryKey = new BeanPropInfo[0];
		private BeanPropInfo[] propInfos = new BeanPropInfo[0];
		private Map<String, BeanPropInfo> propMap = new HashMap<>();
		
		@Override
		public String tableName() {
			return tableName;
		}

		public void setTableName(String tableName) {
			this.tableName = tableName;
		}

		@Override
		public BeanPropInfo[] primaryKey() {
			return primaryKey;
		}
		
		/**
		 * The names from the old array are removed before the new array is indexed, so names from
		 * a replaced array do not stay in propMap. setPropInfos follows the same pattern for the
		 * non-key columns.
		 */
		public void setPrimaryKey(BeanPropInfo[] primaryKey) {
			for (BeanPropInfo pi: this.primaryKey)
				propMap.remove(pi.propName());
			this.primaryKey = primaryKey;
			for (BeanPropInfo pi: this.primaryKey)
				propMap.put(pi.propName(), pi);
		}
		
		@Override
		public BeanPropInfo[] propInfos() {
			return propInfos;
		}

		public void setPropInfos(BeanPropInfo[] propInfos) {
			for (BeanPropInfo pi: this.propInfos)
				propMap.remove(pi.propName());
			this.propInfos = propInfos;
			for (BeanPropInfo pi: this.propInfos)
				propMap.put(pi.propName(), pi);
		}

		@Override
		public PkTypeInfo pkTypeInfo() {
			return pkTypeInfo;
		}
		
		public void setPkType(PkTypeInfo pkTypeInfo) {
			this.pkTypeInfo = pkTypeInfo;
		}
		
		@Override
		public BeanPropInfo[] allPropInfo() {
			// Non-key properties come first and key properties last. insert and load use this one
			// array for both the column list and the value order, so the placeholders line up.
			// Example: non-key columns a and b with key id give [a, b, id].
			BeanPropInfo[] all = new BeanPropInfo[propInfos().length + primaryKey().length];
			for (int i = 0; i < propInfos().length; ++i)
				all[i] = propInfos()[i];
			for (int i = 0; i < primaryKey().length; ++i)
				all[i + propInfos().length] = primaryKey()[i];
			return all;
		}

		@Override
		public Class<?> type() {
			return type;
		}

		public void setType(Class<?> type) {
			this.type = type;
		}

		@Override
		public BeanPropInfo getPropInfo(String propName) {
			return propMap.get(propName);
		}
	}

	/**
	 * Describes one Column-annotated getter: its column, its type, its getter and setter pair, and
	 * the write-time flags set from its annotations.
	 */
	private static class BeanPropInfoImpl implements BeanPropInfo {
		private String propName;
		private String columnName;
		private Class<?> type;
		private Method setMethod;
		private Method getMethod;
		private boolean unmodifiable;
		private boolean applyCurrentTime;
		private boolean applyUserName;
		private boolean cryption;
		
		@Override
		public String cloumnName() {
			return columnName;
		}

		public void setCloumnName(String columnName) {
			this.columnName = columnName;
		}

		@Override
		public Class<?> type() {
			return type;
		}

		public void setType(Class<?> type) {
			this.type = type;
		}

		@Override
		public Method getMethod() {
			return getMethod;
		}

		public void setGetMethod(Method getMethod) {
			this.getMethod = getMethod;
		}

		@Override
		public Method setMethod() {
			return setMethod;
		}

		public void setSetMethod(Method setMethod) {
			this.setMethod = setMethod;
		}

		@Override
		public String propName() {
			return propName;
		}

		public void setPropName(String propName) {
			this.propName = propName;
		}

		@Override
		public boolean isUnmodifiable() {
			return unmodifiable;
		}

		public void setUnmodifiable(boolean unmodifiable) {
			this.unmodifiable = unmodifiable;
		}

		@Override
		public boolean isApplyCurrentTime() {
			return applyCurrentTime;
		}

		public void setApplyCurrentTime(boolean applyCurrentTime) {
			this.applyCurrentTime = applyCurrentTime;
		}

		@Override
		public boolean isApplyUserName() {
			return applyUserName;
		}

		public void setApplyUserName(boolean applyUserName) {
			this.applyUserName = applyUserName;
		}
		
		public void setCryption(boolean cryption) {
			this.cryption = cryption;
		}

		@Override
		public boolean isCryption() {
			return cryption;
		}
	}
	
	/**
	 * Links one key property name to the public field of the key class that holds its value.
	 */
	private static class PkFieldInfoImpl implements PkFieldInfo {
		private Field field;
		private String propName;
		
		@Override
		public String propName() {
			return propName;
		}
		
		public void setPropName(String propName) {
			this.propName = propName;
		}

		@Override
		public Field field() {
			return field;
		}
		
		public void setField(Field f) {
			this.field = f;
		}
	}
	
	/**
	 * Describes the key class named by Table.pkType. remove, findAll and findByFilter use getField
	 * to find the Field that reads or fills each key property on key objects.
	 */
	private static class PkTypeInfoImpl implements PkTypeInfo {
		private Class<?> type;
		private PkFieldInfo[] fields = new PkFieldInfo[0];
		private Map<String, PkFieldInfo> fieldMap = new HashMap<>();
		
		@Override
		public Class<?> type() {
			return type;
		}
		
		public void setType(Class<?> type) {
			this.type = type;
		}

		@Override
		public PkFieldInfo[] fields() {
			return fields;
		}

		/**
		 * The old names are removed before the new fields are indexed, so fieldMap keeps in step
		 * with the current array.
		 */
		public void setFields(PkFieldInfo[] fields) {
			for (PkFieldInfo f: this.fields)
				fieldMap.remove(f.propName());
			this.fields = fields;
			for (PkFieldInfo f: this.fields)
				fieldMap.put(f.propName(), f);
		}

		@Override
		public Object getPkObject(Object entity) {
			return null;
		}

		@Override
		public PkFieldInfo getField(String propName) {
			return fieldMap.get(propName);
		}
	}

	/**
	 * Cache of built metadata, keyed by the class that was requested rather than by the annotated
	 * class. Only getEntityTypeInfo reads or writes it, and it does so under the instance lock.
	 */
	private Map<Class<?>, EntityTypeInfo> typeInfoMap;
	/**
	 * Supplies the caller principal for ApplyUserName properties. It is set through setContext,
	 * which must run before insert or store handles such a property.
	 */
	private EntityContext context;
	/**
	 * Key passed to CryptionUtil for every encryption and decryption of Cryption properties.
	 */
	private String cryptKey;
	
	public PersistenceManagerImpl(String cryptKey) {
		typeInfoMap = new HashMap<>();
		this.cryptKey = cryptKey;
	}

	/**
	 * Returns cached metadata for the requested class, or builds it from the nearest class that
	 * carries Table, starting at the requested class and walking up. The method is synchronized
	 * because the cache is a plain HashMap shared by all callers. If no class below Object has
	 * Table, the result is null and each caller throws IllegalStateException with the class name.
	 */
	@Override
	public synchronized EntityTypeInfo getEntityTypeInfo(Class<?> type) {
		EntityTypeInfo typeInfo = null;
		Class<?> clazz = type;
		
		while (clazz != Object.class) {
			typeInfo = typeInfoMap.get(type);
			if (typeInfo != null)
				break;
			clazz = clazz.getSuperclass();
		}
		
		if (typeInfo == null) {
			clazz = type;
			
			// Walks up from the requested class and stops at the first class annotated with Table.
			// That class's public methods, inherited ones included, define the mapping.
			while (clazz != Object.class) {
				Table t = clazz.getAnnotation(Table.class);
				if (t == null) {
					clazz = clazz.getSuperclass();
					continue;
				}
				
				Logger logger = Logger.getLogger(PersistenceManagerImpl.class);
				logger.debug("checking : " + clazz.getName());
				
				EntityTypeInfoImpl ti = new EntityTypeInfoImpl();
				typeInfo = ti;
				ti.setType(clazz);
				ti.setTableName(t.tableName());
				
				List<BeanPropInfo> primaryKey = new ArrayList<>();
				Map<String, Method> setMethodMap = new HashMap<>();
				Map<String, BeanPropInfoImpl> getMethodMap = new HashMap<>();
				
				// getMethods returns methods in no fixed order, so a setter may be seen before or
				// after its getter. Both orders are handled below.
				for (Method m: clazz.getMethods()) {
					logger.debug("checking : " + m.getName());

					Column c = m.getAnnotation(Column.class);
					if (c == null) {
						
						logger.debug("not applicable : " + m.getName());
						// A setter seen after its getter is attached at once. A setter seen first
						// is parked in setMethodMap until its getter arrives. Example: setUserName
						// yields the property userName.
						if (m.getName().startsWith("set")) {
							logger.debug("found SetMethod : " + m.getName());
							// Only non-static setters with exactly one parameter count; other set
							// methods are skipped.
							if (!Modifier.isStatic(m.getModifiers()) && m.getParameterTypes().length == 1) {
								String propName = m.getName().substring("set".length());
								propName = Character.toLowerCase(propName.charAt(0)) + propName.substring(1);
								BeanPropInfoImpl pi = getMethodMap.get(propName); 
								if (pi != null) {
									logger.debug("complete : " + propName);
									pi.setSetMethod(m);
								} else {
									logger.debug("store : " + propName);
									setMethodMap.put(propName, m);
								}
							}
						}
						continue;
					}
					
					// A Column getter must be a non-static, non-synthetic, no-argument method
					// whose name starts with get and that returns a value. Anything else stops the
					// build with IllegalStateException.
					if (Modifier.isStatic(m.getModifiers()))
						throw new IllegalStateException();
					if (m.isSynthetic())
						throw new IllegalStateException();
					if (m.getParameterTypes().length != 0)
						throw new IllegalStateException();
					if (!m.getName().startsWith("get"))
						throw new IllegalStateException();
					
					Class<?> returnType = m.getReturnType();
					if (Void.class.isAssignableFrom(returnType) || void.class.isAssignableFrom(returnType))
						throw new IllegalStateException();

					logger.debug("found getMethod : " + m.getName());

					BeanPropInfoImpl propInfo = new BeanPropInfoImpl();
					propInfo.setCloumnName(c.value());
					propInfo.setGetMethod(m);
					propInfo.setType(returnType);
					
					// A key getter stays in getMethodMap like any other column and is split out of
					// the non-key list at the end.
					PrimaryKey pk = m.getAnnotation(PrimaryKey.class);
					if (pk != null)
						primaryKey.add(propInfo);
					
					Unmodifiable um = m.getAnnotation(Unmodifiable.class);
					if (um != null)
						propInfo.setUnmodifiable(true);
					
					// ApplyCurrentTime requires a java.util.Date return type, and ApplyUserName
					// and Cryption both require String. insert and store fill in or encrypt values
					// of exactly those types.
					ApplyCurrentTime ct = m.getAnnotation(ApplyCurrentTime.class);
					if (ct != null) {
						if (returnType != Date.class)
							throw new IllegalStateException();
						propInfo.setApplyCurrentTime(true);
					}
					
					ApplyUserName un = m.getAnnotation(ApplyUserName.class);
					if (un != null) {
						if (returnType != String.class)
							throw new IllegalStateException();
						propInfo.setApplyUserName(true);
					}
					
					Cryption crypt = m.getAnnotation(Cryption.class);
					if (crypt != null) {
						if (returnType != String.class)
							throw new IllegalStateException();
						propInfo.setCryption(true);
					}
					
					// The property name is the getter name without get, with its first letter
					// lowered. Example: getCreatedAt gives createdAt, which must also match the
					// setter and the key-class field.
					String propName = m.getName().substring("get".length());
					propName = Character.toLowerCase(propName.charAt(0)) + propName.substring(1);
					propInfo.setPropName(propName);
					Method setMethod = setMethodMap.get(propName);
					// A parked setter is taken only if its single parameter type equals the
					// getter's return type. Otherwise the getter waits for a setter seen later in
					// the loop, and it fails the check below if none comes.
					if (setMethod != null && setMethod.getParameterTypes()[0] == propInfo.type()) {
						setMethodMap.remove(propName);
						propInfo.setSetMethod(setMethod);
						logger.debug("complete : " + propName);
					}
					getMethodMap.put(propName, propInfo);
				}
				
				// Every mapped property needs a setter, because load writes each column back
				// through it and insert and store write generated values through it. The exception
				// message is the property name.
				for (Map.Entry<String, BeanPropInfoImpl> entry: getMethodMap.entrySet()) {
					if (entry.getValue().setMethod() == null)
						throw new IllegalStateException(entry.getKey());
				}
				
				// At least one PrimaryKey getter is required, because every WHERE clause and every
				// key object is built from the key properties.
				if (primaryKey.isEmpty())
					throw new IllegalStateException("not found primary key");
				
				// For each key property, the class named by Table.pkType must have a public field
				// with the same name, since getField sees public fields only. A missing field
				// surfaces as IllegalStateException wrapping the reflection error.
				PkTypeInfoImpl pkType = new PkTypeInfoImpl();
				pkType.setType(t.pkType());
				List<PkFieldInfoImpl> pkFieldList = new ArrayList<>();
				for (BeanPropInfo pi: primaryKey) {
					PkFieldInfoImpl fieldInfo = new PkFieldInfoImpl();
					Field f;
					try {
						f = t.pkType().getField(pi.propName());
					} catch (Exception e) {
						throw new IllegalStateException(e);
					}
					fieldInfo.setField(f);
					fieldInfo.setPropName(pi.propName());
					pkFieldList.add(fieldInfo);
				}
				pkType.setFields(pkFieldList.toArray(new PkFieldInfo[0]));
				ti.setPkType(pkType);
				
				// The non-key columns are all getters minus the key ones. removeAll matches the
				// same instances that were added to both lists.
				ti.setPrimaryKey(primaryKey.toArray(new BeanPropInfoImpl[0]));
				List<BeanPropInfoImpl> list = new ArrayList<>(getMethodMap.values());
				list.removeAll(primaryKey);
				ti.setPropInfos(list.toArray(new BeanPropInfoImpl[0]));
				
				// Only the nearest annotated class is mapped. Column getters it inherits are
				// already included through getMethods.
				clazz = clazz.getSuperclass();
				break;
			}
			
			// The result is stored under the requested class, so a subclass and its annotated
			// parent get separate entries with separately built metadata.
			typeInfoMap.put(type, typeInfo);
		}
		
		return typeInfo;
	}

	/**
	 * Inserts one row holding every mapped column of the entity. Example: non-key columns name and
	 * created with key id give INSERT INTO t (name, created, id) VALUES (?,?,?). An
	 * ApplyCurrentTime or ApplyUserName property gets a fresh value that is both bound and written
	 * back through its setter, so the caller sees what was stored. A Cryption property is bound
	 * encrypted while the entity keeps its plain text.
	 */
	@Override
	public void insert(Object entity) throws CreateException, EJBException, DuplicateKeyException {
		Logger logger = Logger.getLogger(PersistenceManagerImpl.class);
		logger.debug("insert() start : " + entity.toString());
		EntityTypeInfo ti = getEntityTypeInfo(entity.getClass());
		if (ti == null)
			throw new IllegalStateException(entity.getClass().getName());
			
		Connection conn = null;
		PreparedStatement stmt = null;
		try {
			// Create a DB connection
			conn = ConnectionManager.getConnectionManager().getConnection();
			BeanPropInfo[] ps = ti.allPropInfo();
			// Generate an insert statement
			StringBuilder sql = new StringBuilder();
			sql.append("INSERT INTO ").append(ti.tableName()).append(" (");
			for (int i = 0; i < ps.length; ++i) {
				if (i < ps.length - 1) {
					sql.append(ps[i].cloumnName()).append(", ");
				} else {
					sql.append(ps[i].cloumnName()).append(") ");
				}
			}
			sql.append("VALUES (");
			for (int i = 0; i < ps.length; ++i) {
				sql.append('?');
				if (i < ps.length - 1) {
					sql.append(',');
				} 
			}
			sql.append(')');
			String sqlCommand = sql.toString();
			logger.debug(sqlCommand);
			stmt = conn.prepareStatement(sqlCommand);
			try {
				List<Object> params = new ArrayList<>();
				for (BeanPropInfo pi: ps) {
					if (pi.isApplyCurrentTime()) {
						Date current = new Date();
						params.add(current);
						pi.setMethod().invoke(entity, current);
					} else if (pi.isApplyUserName()) {
						// The caller name comes from the EntityContext, so setContext must have
						// been called first. A null context ends as IllegalStateException through
						// the catch below.
						String user = context.getCallerPrincipal().getName();
						params.add(user);
						pi.setMethod().invoke(entity, user);
					} else if (pi.isCryption()) {
						String word = (String)pi.getMethod().invoke(entity);
						word = CryptionUtil.crypt(word, cryptKey);
						params.add(word);
					} else {
						params.add(pi.getMethod().invoke(entity));
					}
				}
				// The values were collected in the same order as ps, so params[i] binds to
				// placeholder i + 1.
				setupStatement(stmt, 0, ps, params.toArray());
			} catch (Exception e) {
				// Any failure while reading properties or binding values, SQLException from
				// binding included, is wrapped in IllegalStateException rather than
				// CreateException.
				throw new IllegalStateException(e);
			}
			// Execute the SQL statement
			int row = stmt.executeUpdate();
			// A row count other than one raises EJBException, which the SQLException handler below
			// does not catch.
			if (row != 1) {
				logger.error("create() error : " + entity.toString() + " SQLException");
				throw new EJBException("result row is not 1");
			}
		} catch (SQLException e) {
			// SQL state 23505 marks a unique-key violation and is reported as
			// DuplicateKeyException. Any other SQL failure becomes CreateException with the
			// driver's message.
			if ("23505".equals(e.getSQLState())) {
				logger.error("insert error : " + entity.toString() + ", " + " SQLException" + "DuplicateKeyException ");
				throw new DuplicateKeyException(e.getMessage());
			}
			throw new CreateException(e.getMessage());
		} finally {
			// The statement is closed before the connection. A close failure throws EJBException,
			// and that replaces any exception already leaving the method; the other methods use
			// the same pattern.
			try {
				if (stmt != null) {
					stmt.close();
				}
				if (conn != null) {
					conn.close();
				}
			} catch (SQLException e) {
				logger.error("create() error : " + entity.toString() + " SQLException");
				throw new EJBException(e);
			}
		}
		
		logger.debug("create() end : " + entity.toString());
	}
	
	/**
	 * Checks that a row with the given key exists by selecting only the key columns, then returns
	 * the same pk object unchanged; no entity is built. Key values are read from public fields
	 * looked up on pk's own class, so any object with public fields named after the key properties
	 * works. A missing row throws FinderException, which passes through the SQLException handler
	 * untouched.
	 */
	@Override
	public <T> T findByPrimaryKey(Class<?> type, T pk) throws FinderException {
		Logger logger = Logger.getLogger(PersistenceManagerImpl.class);
		logger.debug("findByPrimaryKey() start : " + pk.toString());
		EntityTypeInfo ti = getEntityTypeInfo(type);
		if (ti == null)
			throw new IllegalStateException(type.getName());
		
		Connection conn = null;
		PreparedStatement stmt = null;
		ResultSet res = null;
		try {
			// Create a DB connection
			conn = ConnectionManager.getConnectionManager().getConnection();
			
			BeanPropInfo[] primaryKey = ti.primaryKey();
			StringBuilder sql = new StringBuilder("SELECT ");
			for (int i = 0; i < primaryKey.length; ++i) {
				if (i < primaryKey.length - 1) {
					sql.append(primaryKey[i].cloumnName()).append(", ");
				} else {
					sql.append(primaryKey[i].cloumnName()).append(" ");
				}
			}
			sql.append(" FROM ").append(ti.tableName()).append(" WHERE ");
			for (int i = 0; i < primaryKey.length; ++i) {
				if (i < primaryKey.length - 1) {
					sql.append(primaryKey[i].cloumnName()).append(" = ? AND ");
				} else {
					sql.append(primaryKey[i].cloumnName()).append(" = ?");
				}
			}

			String sqlCommand = sql.toString();
			logger.debug("findByPrimaryKey : " + sqlCommand + ", " + pk.toString());
			stmt = conn.prepareStatement(sqlCommand);
			
			List<Object> params = new ArrayList<>();
			try {
				for (BeanPropInfo pi: primaryKey) {
					params.add(pk.getClass().getField(pi.propName()).get(pk));
				}
			} catch (Exception e) {
				throw new IllegalStateException(e);
			}
			setupStatement(stmt, 0, primaryKey, params.toArray());
			
			// Execute the SQL statement
			res = stmt.executeQuery();
			if (!res.next()) {
				String msg = "id " + pk.toString() + " not found.";
				throw new FinderException(msg);
			}

			// Only whether a row exists matters; the selected column values are never read.
			return pk;
		} catch (SQLException e) {
			logger.error("findByPrimaryKey() error : " + pk.toString() + " SQLException");
			throw new EJBException(e.getMessage());
		} finally {
			try {
				if (stmt != null) {
					stmt.close();
				}
				if (res != null) {
					res.close();
				}
				if (conn != null) {
					conn.close();
				}
			} catch (SQLException e) {
				logger.error("findByPrimaryKey() error : " + pk.toString() + " SQLException");
				throw new EJBException(e);
			}
			logger.debug("findByPrimaryKey() end : " + pk.toString());
		}
	}
	
	/**
	 * Fills an existing entity from the row with the given key. It selects every mapped column,
	 * binds the key values from pk's public fields, and passes each column value to the matching
	 * setter. A missing row throws EJBException rather than FinderException, and only the first
	 * matching row is used.
	 */
	@Override
	public void load(Object pk, Object entity) throws EJBException {
		Logger logger = Logger.getLogger(PersistenceManagerImpl.class);
		logger.debug("load() start : " + pk.toString());
		EntityTypeInfo ti = getEntityTypeInfo(entity.getClass());
		if (ti == null)
			throw new IllegalStateException(entity.getClass().getName());
		
		Connection conn = null;
		PreparedStatement stmt = null;
		ResultSet res = null;
		try {
			// Create a DB connection
			conn = ConnectionManager.getConnectionManager().getConnection();
			
			BeanPropInfo[] primaryKey = ti.primaryKey();
			BeanPropInfo[] propInfos = ti.allPropInfo();
			StringBuilder sql = new StringBuilder("SELECT ");
			for (int i = 0; i < propInfos.length; ++i) {
				if (i < propInfos.length - 1) {
					sql.append(propInfos[i].cloumnName()).append(", ");
				} else {
					sql.append(propInfos[i].cloumnName()).append(" ");
				}
			}
			sql.append(" FROM ").append(ti.tableName()).append(" WHERE ");
			for (int i = 0; i < primaryKey.length; ++i) {
				if (i < primaryKey.length - 1) {
					sql.append(primaryKey[i].cloumnName()).append(" = ? AND ");
				} else {
					sql.append(primaryKey[i].cloumnName()).append(" = ?");
				}
			}

			String sqlCommand = sql.toString();
			logger.debug("load() : " + sqlCommand + ", " + pk.toString());
			stmt = conn.prepareStatement(sqlCommand);
			
			List<Object> pkparams = new ArrayList<>();
			try {
				for (BeanPropInfo pi: primaryKey) {
					Object prop = pk.getClass().getField(pi.propName()).get(pk);
					// The log line calls toString on each key value, so a null key field fails
					// here with NullPointerException, which is then wrapped as
					// IllegalStateException.
					logger.debug("Primary key : " + pi.propName() + "=" + prop.toString());
					pkparams.add(prop);
				}
			} catch (Exception e) {
				throw new IllegalStateException(e);
			}
			setupStatement(stmt, 0, primaryKey, pkparams.toArray());
			
			// Execute the SQL statement
			res = stmt.executeQuery();
			if (!res.next()) {
				String msg = "id " + pk.toString() + " not found.";
				throw new EJBException(msg);
			}
			try {
				// values[i] belongs to propInfos[i] because getValues keeps the order of the array
				// it is given. Cryption columns are decrypted with cryptKey before the setter
				// receives them.
				Object[] values = getValues(res, propInfos);
				for (int i = 0; i < values.length; ++i) {
					if (propInfos[i].isCryption()) {
						String word = CryptionUtil.decrypt((String)values[i], cryptKey);
						propInfos[i].setMethod().invoke(entity, word);
					} else {
						propInfos[i].setMethod().invoke(entity, values[i]);
					}
				}
			} catch (Exception e) {
				throw new IllegalStateException(e);
			}
		} catch (SQLException e) {
			logger.error("load() error : " + pk.toString() + " SQLException");
			throw new EJBException(e.getMessage());
		} finally {
			try {
				if (stmt != null) {
					stmt.close();
				}
				if (res != null) {
					res.close();
				}
				if (conn != null) {
					conn.close();
				}
			} catch (SQLException e) {
				logger.error("load() error : " + pk.toString() + " SQLException");
				throw new EJBException(e);
			}
			logger.debug("load() end : " + pk.toString());
		}
	}
	
	/**
	 * Binds params[i] to placeholder beginIndex + i + 1, using the JDBC setter that matches the
	 * declared property type; JDBC numbers placeholders from 1. Example: store binds three SET
	 * values at 1 to 3, then calls again with beginIndex 3 so the first key goes to 4. Primitive
	 * types are unboxed, and wrapper types go through setObject. A Date is sent as a Timestamp
	 * with the same milliseconds, so a null Date throws NullPointerException. Any other type
	 * throws IllegalStateException.
	 */
	private static void setupStatement(PreparedStatement stmt, int beginIndex, BeanPropInfo[] pis, Object[] params) throws SQLException {
		for (int i = 0; i < pis.length; ++i) {
			if (String.class == pis[i].type()) {
				stmt.setString(beginIndex + i + 1, (String)params[i]);
			} else if (Date.class == pis[i].type()) {
				stmt.setTimestamp(beginIndex + i + 1, new Timestamp(((Date)params[i]).getTime()));
			} else if (double.class == pis[i].type()) {
				stmt.setDouble(beginIndex + i + 1, (Double)params[i]);
			} else if (Double.class == pis[i].type()) {
				stmt.setObject(beginIndex + i + 1, params[i]);
			} else if (int.class == pis[i].type()) {
				stmt.setInt(beginIndex + i + 1, (Integer)params[i]);
			} else if (Integer.class == pis[i].type()) {
				stmt.setObject(beginIndex + i + 1, params[i]);
			} else if (short.class == pis[i].type()) {
				stmt.setShort(beginIndex + i + 1, (Short)params[i]);
			} else if (Short.class == pis[i].type()) {
				stmt.setObject(beginIndex + i + 1, params[i]);
			} else {
				// boolean, char are not supported
				throw new IllegalStateException();
			}
		}
	}

	/**
	 * Add filter conditions.
	 * Currently, boolean, char is not allowed.
	 * 
	 * @param stmt
	 * @param beginIndex
	 * @param pis
	 * @param params
	 * @throws SQLException
	 */
	private static void setupStatementForFilter(PreparedStatement stmt, int beginIndex, BeanPropInfo[] pis, String[] params) throws SQLException {
		// A null value binds nothing and has no placeholder (IS NULL), so the values after it move
		// one index down. Date values are read as milliseconds since the epoch, so "60000" binds
		// one minute after the epoch. Numeric text that does not parse throws
		// NumberFormatException.
		for (int i = 0; i < pis.length; ++i) {
			// Example: filters a with null and b with "5" give a IS NULL AND b = ?. At i = 1,
			// beginIndex has dropped to -1, so "5" binds to placeholder -1 + 1 + 1 = 1, the only
			// placeholder.
			if (params[i] == null) {
				--beginIndex;
			} else {
				if (String.class == pis[i].type()) {
					stmt.setString(beginIndex + i + 1, params[i]);
				} else if (Date.class == pis[i].type()) {
					stmt.setTimestamp(beginIndex + i + 1, new Timestamp(Long.valueOf(params[i])));
				} else if (double.class == pis[i].type()) {
					// Primitive and wrapper types share the primitive setters here, because the
					// value is parsed from non-null text.
					stmt.setDouble(beginIndex + i + 1, Double.valueOf(params[i]));
				} else if (Double.class == pis[i].type()) {
					stmt.setDouble(beginIndex + i + 1, Double.valueOf(params[i]));
				} else if (int.class == pis[i].type()) {
					stmt.setInt(beginIndex + i + 1, Integer.valueOf(params[i]));
				} else if (Integer.class == pis[i].type()) {
					stmt.setInt(beginIndex + i + 1, Integer.valueOf(params[i]));
				} else if (short.class == pis[i].type()) {
					stmt.setShort(beginIndex + i + 1, Short.valueOf(params[i]));
				} else if (Short.class == pis[i].type()) {
					stmt.setShort(beginIndex + i + 1, Short.valueOf(params[i]));
				} else {
					// boolean, char are not supported
					throw new IllegalStateException();
				}
			}
		}
	}

	/**
	 * Reads one value per property from the current row by column name, in the order of pis, so
	 * callers can pair values[i] with pis[i]. A Timestamp becomes a java.util.Date with the same
	 * milliseconds, and a SQL NULL stays null. The JDBC numeric getters return 0 for SQL NULL, so
	 * numeric properties, wrapper types included, receive 0 rather than null. Unsupported types
	 * throw IllegalStateException.
	 */
	private static Object[] getValues(ResultSet res, BeanPropInfo[] pis) throws SQLException {
		List<Object> params = new ArrayList<>();
		for (BeanPropInfo pi: pis) {
			Object prop = null;
			if (String.class == pi.type()) {
				prop = res.getString(pi.cloumnName());
			} else if (Date.class == pi.type()) {
				Timestamp ts = res.getTimestamp(pi.cloumnName());
				prop = ts == null ? null : new Date(ts.getTime());
			} else if (double.class == pi.type()) {
				prop = res.getDouble(pi.cloumnName());
			} else if (Double.class == pi.type()) {
				prop = res.getDouble(pi.cloumnName());
			} else if (int.class == pi.type()) {
				prop = res.getInt(pi.cloumnName());
			} else if (Integer.class == pi.type()) {
				prop = res.getInt(pi.cloumnName());
			} else if (short.class == pi.type()) {
				prop = res.getShort(pi.cloumnName());
			} else if (Short.class == pi.type()) {
				prop = res.getShort(pi.cloumnName());
			} else {
				// boolean, char are not supported
				throw new IllegalStateException();
			}
			params.add(prop);
		}
		return params.toArray();
	}

	/**
	 * Deletes the row with the given key. Unlike findByPrimaryKey and load, it reads key values
	 * through the cached fields of the Table.pkType class. pk must therefore be an instance of
	 * that class, or Field.get fails and the error is wrapped in IllegalStateException. Deleting
	 * no rows gives RemoveException; deleting more than one row is accepted.
	 */
	@Override
	public void remove(Class<?> type, Object pk) throws EJBException, RemoveException {
		Logger logger = Logger.getLogger(PersistenceManagerImpl.class);
		logger.debug("remove() start : " + pk.toString());
		EntityTypeInfo ti = getEntityTypeInfo(type);
		if (ti == null)
			throw new IllegalStateException(type.getName());
		
		Connection conn = null;
		PreparedStatement stmt = null;
		ResultSet res = null;
		try {
			// Create a DB connection
			conn = ConnectionManager.getConnectionManager().getConnection();
			
			BeanPropInfo[] primaryKey = ti.primaryKey();
			StringBuilder sql = new StringBuilder("DELETE FROM ").append(ti.tableName()).append(" WHERE ");
			for (int i = 0; i < primaryKey.length; ++i) {
				if (i < primaryKey.length - 1) {
					sql.append(primaryKey[i].cloumnName()).append(" = ? AND ");
				} else {
					sql.append(primaryKey[i].cloumnName()).append(" = ?");
				}
			}

			String sqlCommand = sql.toString();
			logger.debug("remove() : " + sqlCommand + ", " + pk.toString());
			stmt = conn.prepareStatement(sqlCommand);
			
			List<Object> params = new ArrayList<>();
			try {
				for (BeanPropInfo pi: primaryKey) {
					params.add(ti.pkTypeInfo().getField(pi.propName()).field().get(pk));
				}
			} catch (Exception e) {
				throw new IllegalStateException(e);
			}
			setupStatement(stmt, 0, primaryKey, params.toArray());
			
			// Execute the SQL statement
			int deleted = stmt.executeUpdate();
			// RemoveException and the IllegalStateException above are not SQLExceptions, so they
			// leave the method unchanged after the finally block runs.
			if (deleted <= 0) {
				String msg = "id " + pk.toString() + " not found.";
				throw new RemoveException(msg);
			}
		} catch (SQLException e) {
			logger.error("remove() error : " + pk.toString() + " SQLException");
			throw new EJBException(e);
		} finally {
			try {
				if (stmt != null) {
					stmt.close();
				}
				if (res != null) {
					res.close();
				}
				if (conn != null) {
					conn.close();
				}
			} catch (SQLException e) {
				logger.error("remove() error : " + pk.toString() + " SQLException");
				throw new EJBException(e);
			}
			logger.debug("remove() end : " + pk.toString());
		}
	}

	/**
	 * Returns one new key object per table row, not entities. Only the key columns are selected,
	 * and each row is copied into a fresh instance of the key class, made through its no-argument
	 * constructor, by setting its public fields. An empty table gives an empty list. Reflection
	 * failures and SQLExceptions raised while reading rows are wrapped in IllegalStateException.
	 */
	@Override
	public List<Object> findAll(Class<?> type) throws FinderException {
		Logger logger = Logger.getLogger(PersistenceManagerImpl.class);
		logger.debug("findAll() start");
		EntityTypeInfo ti = getEntityTypeInfo(type);
		if (ti == null)
			throw new IllegalStateException(type.getName());
		
		Connection conn = null;
		PreparedStatement stmt = null;
		ResultSet res = null;
		List<Object> list = Collections.emptyList();
		try {
			// Create a DB connection
			conn = ConnectionManager.getConnectionManager().getConnection();
			
			BeanPropInfo[] primaryKey = ti.primaryKey();
			StringBuilder sql = new StringBuilder("SELECT ");
			for (int i = 0; i < primaryKey.length; ++i) {
				if (i < primaryKey.length - 1) {
					sql.append(primaryKey[i].cloumnName()).append(", ");
				} else {
					sql.append(primaryKey[i].cloumnName());
				}
			}
			sql.append(" FROM ").append(ti.tableName());

			String sqlCommand = sql.toString();
			logger.debug("findAll() : " + sqlCommand);
			stmt = conn.prepareStatement(sqlCommand);
			
			// Execute the SQL statement
			res = stmt.executeQuery();
			try {
				list = new ArrayList<>();
				while (res.next()) {
					Object[] values = getValues(res, primaryKey);
					Object pk = ti.pkTypeInfo().type().newInstance();
					for (int i = 0; i < values.length; ++i) {
						// values[i] pairs with primaryKey[i], so each value lands in the field
						// named after its key property.
						ti.pkTypeInfo().getField(primaryKey[i].propName()).field().set(pk, values[i]);
					}
					list.add(pk);
				}
			} catch (Exception e) {
				throw new IllegalStateException(e);
			}
		} catch (SQLException e) {
			logger.error("findAll() error", e);
			throw new EJBException(e);
		} finally {
			try {
				if (stmt != null) {
					stmt.close();
				}
				if (res != null) {
					res.close();
				}
				if (conn != null) {
					conn.close();
				}
			} catch (SQLException e) {
				logger.error("findAll() error", e);
				throw new EJBException(e);
			}
			logger.debug("findAll() end");
		}
		return list;
	}
	
	/**
	 * Updates the modifiable non-key columns of the row whose key matches the entity's own key
	 * getters; key columns and Unmodifiable columns are never written. If no column is modifiable,
	 * the method returns before any SQL runs, and the finally block still closes the connection
	 * opened above. Time, user-name and encryption handling work as in insert. Exactly one row
	 * must change, or EJBException is thrown.
	 */
	@Override
	public void store(Object entity) throws EJBException {
		Logger logger = Logger.getLogger(PersistenceManagerImpl.class);
		logger.debug("store() start");
		EntityTypeInfo ti = getEntityTypeInfo(entity.getClass());
		if (ti == null)
			throw new IllegalStateException(entity.getClass().getName());
		
		Connection conn = null;
		PreparedStatement stmt = null;
		ResultSet res = null;
		try {
			// Create a DB connection
			conn = ConnectionManager.getConnectionManager().getConnection();
			
			BeanPropInfo[] primaryKey = ti.primaryKey();
			List<BeanPropInfo> tempList = new ArrayList<>();
			for (BeanPropInfo pi : ti.propInfos()) {
				if (!pi.isUnmodifiable()) {
					tempList.add(pi);
				}
			}
			BeanPropInfo[] propInfos = tempList.toArray(new BeanPropInfo[0]);
			if (propInfos.length == 0)
				return;
			// Example: modifiable columns name and updated with key id give UPDATE t SET name = ?,
			// updated = ? WHERE id = ?.
			StringBuilder sql = new StringBuilder("UPDATE ").append(ti.tableName()).append(" SET ");
			for (int i = 0; i < propInfos.length; ++i) {
				if (i < propInfos.length - 1) {
					sql.append(propInfos[i].cloumnName()).append(" = ?, ");
				} else {
					sql.append(propInfos[i].cloumnName()).append(" = ?");
				}
			}
			sql.append(" WHERE ");
			for (int i = 0; i < primaryKey.length; ++i) {
				if (i < primaryKey.length - 1) {
					sql.append(primaryKey[i].cloumnName()).append(" = ? and ");
				} else {
					sql.append(primaryKey[i].cloumnName()).append(" = ?");
				}
			}

			String sqlCommand = sql.toString();
			logger.debug("store() : " + sqlCommand);
			stmt = conn.prepareStatement(sqlCommand);
			
			List<Object> params = new ArrayList<>();
			try {
				for (BeanPropInfo pi: propInfos) {
					if (pi.isApplyCurrentTime()) {
						Date current = new Date();
						params.add(current);
						pi.setMethod().invoke(entity, current);
					} else if (pi.isApplyUserName()) {
						// Needs setContext to have been called, as in insert.
						String user = context.getCallerPrincipal().getName();
						params.add(user);
						pi.setMethod().invoke(entity, user);
					} else if (pi.isCryption()) {
						String word = (String)pi.getMethod().invoke(entity);
						word = CryptionUtil.crypt(word, cryptKey);
						params.add(word);
					} else {
						params.add(pi.getMethod().invoke(entity));
					}
				}
			} catch (Exception e) {
				throw new IllegalStateException(e);
			}
			setupStatement(stmt, 0, propInfos, params.toArray());

			List<Object> pkParams = new ArrayList<>();
			try {
				for (BeanPropInfo pi: primaryKey) {
					pkParams.add(pi.getMethod().invoke(entity));
				}
			} catch (Exception e) {
				throw new IllegalStateException(e);
			}
			// The key placeholders follow the SET placeholders, so their offset is the number of
			// SET values. With two SET values, the first key binds to 3.
			setupStatement(stmt, params.size(), primaryKey, pkParams.toArray());

			// Execute sql
			int updated = stmt.executeUpdate();
			if (updated != 1) {
				String msg = "failed to update : " + entity.toString();
				throw new EJBException(msg);
			}
		} catch (SQLException e) {
			logger.error("store() error", e);
			throw new EJBException(e);
		} finally {
			try {
				if (stmt != null) {
					stmt.close();
				}
				if (res != null) {
					res.close();
				}
				if (conn != null) {
					conn.close();
				}
			} catch (SQLException e) {
				logger.error("store() error", e);
				throw new EJBException(e);
			}
			logger.debug("store() end");
		}
	}
	
	/**
	 * Stores the context that insert and store use to read the caller principal.
	 */
	@Override
	public void setContext(EntityContext context) {
		this.context = context;
	}

	/**
	 * Returns key objects, built as in findAll, for rows matching every usable filter joined with
	 * AND. A filter is used only when its name matches a mapped property, key or not, and it has
	 * at least one value. Other filters are dropped without error, and if none remain the query
	 * has no WHERE clause and returns every row. Only the first value of each filter is used, and
	 * setupStatementForFilter converts that text to the property type.
	 */
	@Override
	public List<Object> findByFilter(Class<?> type, Filter[] filters) throws FinderException {
		Logger logger = Logger.getLogger(PersistenceManagerImpl.class);
		logger.debug("findByFilter() start");
		EntityTypeInfo ti = getEntityTypeInfo(type);
		if (ti == null)
			throw new IllegalStateException(type.getName());
		
		Connection conn = null;
		PreparedStatement stmt = null;
		ResultSet res = null;
		List<Object> list = Collections.emptyList();
		try {
			// Create a DB connection
			conn = ConnectionManager.getConnectionManager().getConnection();

			// Check filters
			List<Filter> validFilters = new ArrayList<>();
			List<BeanPropInfo> filterColums = new ArrayList<>();
			for (Filter f: filters) {
				BeanPropInfo bpi = ti.getPropInfo(f.getName());
				// validFilters and filterColums grow together, so index i in either list matches
				// index i in params.
				if (bpi != null && !f.getValues().isEmpty()) {
					validFilters.add(f);
					filterColums.add(bpi);
				}
			}
			
			List<String> params = new ArrayList<>();
			//  Currently, ignore multi values
			for (Filter f: validFilters) {
				params.add(f.getValues().get(0));
			}
			
			// Build sql statement
			BeanPropInfo[] primaryKey = ti.primaryKey();
			StringBuilder sql = new StringBuilder("SELECT ");
			for (int i = 0; i < primaryKey.length; ++i) {
				if (i < primaryKey.length - 1) {
					sql.append(primaryKey[i].cloumnName()).append(", ");
				} else {
					sql.append(primaryKey[i].cloumnName());
				}
			}
			sql.append(" FROM ").append(ti.tableName());
			
			// Add filter conditions
			if (!filterColums.isEmpty()) { 
				// Example: filters status "A" and id "7" give SELECT id FROM t WHERE status = ?
				// AND id = ?, with conditions in the order of the filters array.
				sql.append(" WHERE ");
				for (int i=0; i<filterColums.size(); ++i) {
					sql.append(filterColums.get(i).cloumnName()).append(' ');
					// A null first value becomes IS NULL and takes no placeholder. Any other value
					// must equal the column's value.
					if (params.get(i) == null)
						sql.append("IS NULL");
					else
						sql.append("= ?");
					
					if (i < filterColums.size() - 1)
						sql.append(" AND ");
				}
			}

			String sqlCommand = sql.toString();
			logger.debug("findByFilter() : " + sqlCommand);
			stmt = conn.prepareStatement(sqlCommand);

			// Filter values bind from placeholder 1 because no placeholder comes before the WHERE
			// clause.
			setupStatementForFilter(stmt, 0, filterColums.toArray(new BeanPropInfo[0]), params.toArray(new String[0]));
			
			// Execute the SQL statement
			res = stmt.executeQuery();
			try {
				list = new ArrayList<>();
				while (res.next()) {
					Object[] values = getValues(res, primaryKey);
					Object pk = ti.pkTypeInfo().type().newInstance();
					for (int i = 0; i < values.length; ++i) {
						ti.pkTypeInfo().getField(primaryKey[i].propName()).field().set(pk, values[i]);
					}
					list.add(pk);
				}
			} catch (Exception e) {
				throw new IllegalStateException(e);
			}
		} catch (SQLException e) {
			logger.error("findByFilter() error", e);
			throw new EJBException(e);
		} finally {
			try {
				if (stmt != null) {
					stmt.close();
				}
				if (res != null) {
					res.close();
				}
				if (conn != null) {
					conn.close();
				}
			} catch (SQLException e) {
				logger.error("findByFilter() error", e);
				throw new EJBException(e);
			}
			logger.debug("findByFilter() end");
		}
		return list;
	}

}
