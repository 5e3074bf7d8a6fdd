package com.zalronix.chart.drawing;

import com.zalronix.chart.controller.ChartAreaController;

import java.time.LocalDateTime;

import javafx.scene.canvas.GraphicsContext;
import javafx.scene.input.MouseEvent;

/**
 * Shared state for drawing tools: selection, editing, deletion mark and completion flag.
 * Subclasses supply drawing, hit testing, moving and mouse handling.
 */
public abstract class AbstractDrawingTool implements DrawingTool {

	private final DrawingToolType toolType;
	protected ChartAreaController chartController;

	private boolean editing = false;

	private boolean isDrawingInProgress = false;
	
    protected boolean selected = false;

    protected boolean markedForDeletion = false;
    
    /**
     * The time (X-axis) anchor point for the drawing.
     */
    protected LocalDateTime anchorDateTime = LocalDateTime.now();
    
    /**
     * True once the drawing tool has completed its initial placement.
     */
    protected boolean drawingCompleted = false;
    

	public AbstractDrawingTool(ChartAreaController chartController, DrawingToolType toolType) {
		this.chartController = chartController;
		this.toolType = toolType;
	}

	public boolean isInDrawingMode() {
		return isDrawingInProgress;
	}

	public void openPropertiesDialog(ChartAreaController controller) {
		ToolPropertiesDialogController.showForTool(this, controller);
	}

	public void onMouseMoved(MouseEvent event) {
		// Default: do nothing
	}

	public void onMouseExited(MouseEvent event) {
		// Default: do nothing
	}

	public boolean isDrawingCompleted() {
		return drawingCompleted;
	}

	/**
	 * Apply line style to GraphicsContext
	 */
	protected void applyLineStyle(GraphicsContext gc, LineStyle lineStyle) {
		if (lineStyle == LineStyle.DASHED) {
			// A single value means dash and gap are equal, so this draws 6 on, 6 off.
			gc.setLineDashes(new double[] { 6 });
		} else if (lineStyle == LineStyle.DOTTED) {
			gc.setLineDashes(new double[] { 2 });
		} else {
			// An all-zero dash array turns dashing off. Setting it explicitly keeps a dashed style
			// from an earlier draw on the same GraphicsContext from carrying over.
			gc.setLineDashes(new double[] { 0 });
		}
	}

	@Override
	public DrawingToolType getToolType() {
		return toolType;
	}

	@Override
	public boolean isSelected() {
		return selected;
	}

	@Override
	public void setSelected(boolean selected) {
		this.selected = selected;
	}

	public void setEditing(boolean b) {
	    this.editing = b;
	}

	public boolean isEditing() {
	    return editing;
	}

	@Override
	public boolean isMarkedForDeletion() {
		return markedForDeletion;
	}

	@Override
	public void markForDeletion() {
		// This class gives no way to clear the mark once set.
		markedForDeletion = true;
	}

	@Override
	public LocalDateTime getAnchorDateTime() {
		return anchorDateTime;
	}

	    @Override
	    public void updatePositionFromTime(LocalDateTime dateTime, double yValue) {
	        // Default implementation can be overridden by specific tools if needed
	    }
	    
	    @Override
	    public void onDoubleClick(MouseEvent event) {
	        System.out.println("Double clicked on a drawing tool.");
	        // Line and channel tools open the channel properties dialog
	        if (this instanceof VerticalLineTool) {
	            ((VerticalLineTool) this).setSelected(true);
	            ChannelPropertiesDialog.show((VerticalLineTool) this, ((VerticalLineTool) this).getChartController());
	            chartController.requestRedraw();
	        }
	        else  if (this instanceof HorizontalLineTool) {
	            ((HorizontalLineTool) this).setSelected(true);
	            ChannelPropertiesDialog.show((HorizontalLineTool) this, chartController);
	            chartController.requestRedraw();
	        }
	        
	        else if (this instanceof StandardDeviationChannelTool || this instanceof EquidistantChannelTool || this instanceof RegressionChannelTool) {
	            setSelected(true);
	            ChannelPropertiesDialog.show(this, chartController);
	            chartController.requestRedraw();
	        }
	    }
	    
	    // All concrete subclasses MUST implement all of these methods
	    @Override
	    public abstract void draw(GraphicsContext gc);
	    
	    @Override
	    public abstract boolean hitTest(double x, double y);
	    
	    @Override
	    public abstract void move(double dx);

	    @Override
	    public abstract void onMousePressed(MouseEvent event);
	    
	    @Override
	    public abstract void onMouseDragged(MouseEvent event);
	    
	    @Override
	    public abstract void onMouseReleased(MouseEvent event);
	    
	    @Override
	    public abstract void drawPreview(GraphicsContext gc);

		/**
		 * Returns true when the drawing has been finished by the user.
		 */
		@Override
		public boolean isDrawingFinished() {
			// Reads the same flag as isDrawingCompleted.
			return drawingCompleted;
		}

		/** Call this from concrete classes when drawing is done */
		protected void setDrawingFinished(boolean done) {
			drawingCompleted = done;
		}
	    
	    // Helper method to calculate the distance from a point to a line segment
	    protected double distToSegment(double px, double py, double x1, double y1, double x2, double y2) {
	        double l2 = Math.pow(x2 - x1, 2) + Math.pow(y2 - y1, 2);
	        // With both endpoints equal the projection would divide by zero, so the distance to
	        // that single point is returned.
	        if (l2 == 0) return Math.sqrt(Math.pow(px - x1, 2) + Math.pow(py - y1, 2));
	        // Projects the point onto the segment and clamps t to [0,1] so the nearest point stays
	        // between the endpoints. For (0,0)-(10,0) and point (15,3), t is 1.5, clamped to 1,
	        // giving distance sqrt(25+9) ≈ 5.83.
	        double t = Math.max(0, Math.min(1, ((px - x1) * (x2 - x1) + (py - y1) * (y2 - y1)) / l2));
	        return Math.sqrt(Math.pow(px - (x1 + t * (x2 - x1)), 2) + Math.pow(py - (y1 + t * (y2 - y1)), 2));
	    }

	    /**
	     * Opens a properties dialog on a double click of a finished drawing: selects it, runs
	     * showDialog and redraws the chart. Does nothing while the drawing is unfinished.
	     */
	    protected void showPropertiesIfCompleted(Runnable showDialog) {
	        if (drawingCompleted) {
	            setSelected(true);
	            showDialog.run();
	            chartController.requestRedraw();
	        }
	    }
	}
