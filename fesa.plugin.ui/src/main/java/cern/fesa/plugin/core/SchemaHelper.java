/*
 * Looks up the XML Schema declaration behind a DOM element through the WST content model. The
 * element's content-model declaration is fetched, and only when it is an XSD element declaration
 * adapter is the wrapped XSD declaration unwrapped. The type lookup then reads that declaration's
 * type definition, and the constraint lookups read identity constraints from its resolved
 * declaration. The name check and the single-constraint search build on these two lookups, and
 * every method is static and keeps no state.
 */
package cern.fesa.plugin.core;

import java.util.Collections;
import java.util.List;

import org.eclipse.wst.xml.core.internal.contentmodel.CMElementDeclaration;
import org.eclipse.wst.xml.core.internal.document.CMNodeUtil;
import org.eclipse.wst.xsd.contentmodel.internal.XSDImpl;
import org.eclipse.xsd.XSDElementDeclaration;
import org.eclipse.xsd.XSDIdentityConstraintDefinition;
import org.eclipse.xsd.XSDTypeDefinition;
import org.w3c.dom.Element;

/**
 * Provides information about XML document nodes and structure defined in the corresponding schema
 *
 */
public abstract class SchemaHelper {

	/**
	 * Returns null when the element has no content-model declaration, or when its declaration
	 * comes from a grammar other than an XSD.
	 */
	public static XSDTypeDefinition getElementTypeDefinition(Element element) {

		CMElementDeclaration elemDecl = CMNodeUtil.getElementDeclaration(element);
		if (elemDecl instanceof XSDImpl.XSDElementDeclarationAdapter) {
			XSDImpl.XSDElementDeclarationAdapter xsdElemAdapt = (XSDImpl.XSDElementDeclarationAdapter) elemDecl;
			// The adapter's key is cast to the XSD element declaration it wraps.
			XSDElementDeclaration xsdElementDecl = (XSDElementDeclaration) xsdElemAdapt.getKey();
			return xsdElementDecl.getTypeDefinition();
		}
		return null;
	}

	/**
	 * Checks if an element is of the specified XSD type
	 * 
	 * @param xsdTypeName
	 *            The XSD name to be checked
	 * @return <code>true</code> if the element is of the specified XSD type
	 */
	public static boolean isElementOfXSDType(Element element, String xsdTypeName) {

		XSDTypeDefinition typeDef = getElementTypeDefinition(element);
		// Only the type's local name is compared, so an anonymous type, whose name is null, never
		// matches, and a type named "x" matches "x" whatever its namespace.
		if ((typeDef != null) && (typeDef.getName() != null) && typeDef.getName().equals(xsdTypeName)) {
			return true;
		} else {
			return false;
		}
	}


	/**
	 * Reading from the resolved declaration means that an element declared by reference reports
	 * the constraints of the global declaration it points to.
	 */
	public static List<XSDIdentityConstraintDefinition> findIdentityConstraints(Element element) {

		CMElementDeclaration elemDecl = CMNodeUtil.getElementDeclaration(element);
		if (elemDecl instanceof XSDImpl.XSDElementDeclarationAdapter) {
			XSDImpl.XSDElementDeclarationAdapter xsdElemAdapt = (XSDImpl.XSDElementDeclarationAdapter) elemDecl;
			XSDElementDeclaration xsdElementDecl = (XSDElementDeclaration) xsdElemAdapt.getKey();
			List<XSDIdentityConstraintDefinition> constraints = xsdElementDecl.getResolvedElementDeclaration()
					.getIdentityConstraintDefinitions();
			constraints.addAll(xsdElementDecl.getResolvedElementDeclaration().getIdentityConstraintDefinitions());
			return constraints;
		}
		// The list returned for non-XSD elements is immutable, so callers must not add to it.
		return Collections.emptyList();
	}

	/**
	 * Returns the first constraint whose name equals constraintName, in list order, or null when
	 * there is none or the element is not XSD-declared.
	 */
	public static XSDIdentityConstraintDefinition findIdentityConstraint(Element element, String constraintName) {

		List<XSDIdentityConstraintDefinition> constraints = findIdentityConstraints(element);
		for (XSDIdentityConstraintDefinition c : constraints) {
			if (c.getName().equals(constraintName)) {
				return c;
			}
		}
		return null;
	}

}
