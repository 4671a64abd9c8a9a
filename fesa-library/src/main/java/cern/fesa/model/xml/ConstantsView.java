/*
 * Collects the constant elements under every defines element of a class design and evaluates their
 * value text on request. The constructor first scans every .h file below the project's src folder
 * for single-token #define macros, then adds the design constants, both into one
 * name-to-expression map. getEvaluatedValue parses a value with a fresh Evaluator. The Evaluator
 * resolves each name it meets by evaluating that name's own text with a new Evaluator one level
 * deeper.
 */
package cern.fesa.model.xml;

import cern.fesa.model.entity.DesignClass;
import cern.fesa.model.exception.FesaException;
import cern.fesa.utils.file.FileUtils;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * The constants of a class design (defines/constant) with their evaluated values. A value is a
 * number, a quoted string, or an arithmetic expression (+ - * / and parentheses) of numbers, other
 * constants and the numeric #define macros of the project's C++ headers under src.
 */
public class ConstantsView {

  /**
   * Matches one whole line of the form #define NAME VALUE where VALUE is a single token with no
   * blanks, e.g. "#define MAX_CH 16" records MAX_CH as 16; macros with parameters or multi-word
   * values do not match and are not recorded.
   */
  private static final Pattern DEFINE = Pattern.compile("^\\s*#define\\s+([A-Za-z_]\\w*)\\s+(\\S+)\\s*$",
      Pattern.MULTILINE);

  /**
   * Constant elements in document order, across all defines elements.
   */
  private final List<Element> constants = new ArrayList<Element>();
  /**
   * Unevaluated text by name, shared by header macros and design constants; names are only looked
   * up at evaluation time, so a constant may refer to one defined after it.
   */
  private final Map<String, String> expressions = new HashMap<String, String>();

  /**
   * @param design a class design
   * @param projectPath the folder of its project
   */
  public ConstantsView(DesignClass design, String projectPath) throws IOException {
    // Headers are read before the design, so a design constant with a macro's name overwrites that
    // macro's entry.
    readHeaders(new File(projectPath, "src"));
    Document document = design.getXmlDocument();
    NodeList defines = document.getElementsByTagName("defines");
    for (int d = 0; d < defines.getLength(); d++) {
      for (Node child = defines.item(d).getFirstChild(); child != null; child = child.getNextSibling()) {
        if (child instanceof Element && "constant".equals(child.getNodeName())) {
          constants.add((Element) child);
          expressions.put(((Element) child).getAttribute("name"), ((Element) child).getAttribute("value"));
        }
      }
    }
  }

  private void readHeaders(File folder) throws IOException {
    File[] files = folder.listFiles();
    // listFiles gives null for a missing src folder or a non-directory, which leaves no macros
    // instead of failing.
    if (files == null) {
      return;
    }
    for (File file : files) {
      if (file.isDirectory()) {
        readHeaders(file);
      } else if (file.getName().endsWith(".h")) {
        Matcher define = DEFINE.matcher(FileUtils.readFile(file));
        while (define.find()) {
          // A macro name seen again in a later header overwrites the earlier entry, so the listing
          // order decides which one wins.
          expressions.put(define.group(1), define.group(2));
        }
      }
    }
  }

  /**
   * @return the constant elements of the design
   */
  public List<Element> getDesignConstants() {
    return constants;
  }

  /**
   * @param constant a constant element
   * @return its type
   */
  public String getType(Element constant) {
    return constant.getAttribute("type");
  }

  /**
   * @param constant a constant element of a numeric type
   * @return its value, evaluated
   * @throws FesaException when the value cannot be evaluated
   */
  public String getEvaluatedValue(Element constant) throws FesaException {
    // Depth 0 starts the nesting count; e.g. the value "(N+1)*2" with N defined as 3 gives 8.0.
    double value = new Evaluator(constant.getAttribute("value"), 0).expression();
    String type = getType(constant);
    // Integer types truncate toward zero: "7/2" gives 3.5, returned as "3"; any other type,
    // including an absent type attribute (read as an empty string), keeps "3.5".
    if (type.startsWith("int")) {
      return Long.toString((long) value);
    }
    return Double.toString(value);
  }

  /** Recursive-descent evaluation of one expression */
  private class Evaluator {
    private final String text;
    private final int depth;
    private int position;

    Evaluator(String text, int depth) throws FesaException {
      // Each nested name adds one level, so a constant that refers to itself, such as A = "A+1",
      // fails once the chain passes 32 levels; a genuine chain that deep fails the same way.
      if (depth > 32) {
        throw new FesaException("Constant defined in terms of itself: " + text);
      }
      this.text = text;
      this.depth = depth;
    }

    /**
     * The whole text must be consumed: "2 3" parses 2, finds "3" left over and throws.
     */
    double expression() throws FesaException {
      double value = sum();
      skipBlanks();
      if (position < text.length()) {
        throw new FesaException("Cannot evaluate constant value " + text);
      }
      return value;
    }

    /**
     * Lowest precedence and left-associative: "8-2-1" gives (8-2)-1 = 5.
     */
    private double sum() throws FesaException {
      double value = product();
      for (char op = next(); op == '+' || op == '-'; op = next()) {
        position++;
        value = op == '+' ? value + product() : value - product();
      }
      return value;
    }

    /**
     * Binds tighter than sum: "1+2*3" gives 1 + 6 = 7.
     */
    private double product() throws FesaException {
      double value = factor();
      for (char op = next(); op == '*' || op == '/'; op = next()) {
        position++;
        value = op == '*' ? value * factor() : value / factor();
      }
      return value;
    }

    /**
     * Handles unary minus, parentheses, numbers and names; a token is a run of letters, digits,
     * underscores and dots, so "0x1F" and "2.5" each read as one token.
     */
    private double factor() throws FesaException {
      char c = next();
      if (c == '-') {
        position++;
        return -factor();
      }
      if (c == '(') {
        position++;
        double value = sum();
        if (next() != ')') {
          throw new FesaException("Missing ) in constant value " + text);
        }
        position++;
        return value;
      }
      int start = position;
      while (position < text.length() && (Character.isLetterOrDigit(text.charAt(position))
          || text.charAt(position) == '_' || text.charAt(position) == '.')) {
        position++;
      }
      String token = text.substring(start, position);
      if (token.isEmpty()) {
        throw new FesaException("Cannot evaluate constant value " + text);
      }
      if (Character.isDigit(token.charAt(0))) {
        try {
          // "0x1F" parses "1F" in base 16 to 31; any other digit-led token is read as a double.
          return token.startsWith("0x") ? Long.parseLong(token.substring(2), 16) : Double.parseDouble(token);
        } catch (NumberFormatException e) {
          throw new FesaException("Invalid number " + token + " in constant value " + text, e);
        }
      }
      // A header macro and a design constant resolve alike; the referenced text is evaluated on
      // its own, one level deeper.
      String definition = expressions.get(token);
      if (definition == null) {
        throw new FesaException("Unknown constant " + token + " in constant value " + text);
      }
      return new Evaluator(definition, depth + 1).expression();
    }

    /**
     * Returns '\0' past the end, which matches no operator, so the sum and product loops stop
     * there.
     */
    private char next() {
      skipBlanks();
      return position < text.length() ? text.charAt(position) : '\0';
    }

    private void skipBlanks() {
      while (position < text.length() && Character.isWhitespace(text.charAt(position))) {
        position++;
      }
    }
  }
}
