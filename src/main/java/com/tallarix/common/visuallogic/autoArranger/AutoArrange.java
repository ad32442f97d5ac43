package com.tallarix.common.visuallogic.autoArranger;

import com.tallarix.common.visuallogic.Block;
import com.tallarix.common.visuallogic.PanelEditorSyntaxVisualLanguage;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;

/**
 * Lays out the blocks of the current canvas: first into columns by connection, then into vertical
 * positions.
 */
public class AutoArrange {

	/*
	 * AutoArrange class. 
	 */
	
	//panel whose blocks are arranged
	private PanelEditorSyntaxVisualLanguage panel;
	//list of top level objects
	private ArrayList<Integer> topLevelBlocks = new ArrayList<Integer>();
	/**
	 * Input blocks get column numbers below zero, so this becomes negative; x offsets are counted
	 * from it.
	 */
	Integer leftMost = 0;
	
	//grid storage
	private HashMap<Block, Integer> horizontalGrid = new HashMap<Block, Integer>();
	private HashMap<Block, Integer> verticalGrid = new HashMap<Block, Integer>();
	private HashMap<Integer, Integer> gridSize = new HashMap<Integer, Integer>();
	/**
	 * Negative gap, so stacked input blocks overlap by 5 pixels.
	 */
	private Integer verticalSpaceBetweenBlocks = -5;
	//height
	private int maxHeight = 10;
	
	public AutoArrange(PanelEditorSyntaxVisualLanguage panelEditorSyntaxVisualLanguage) {
		this.panel = panelEditorSyntaxVisualLanguage;
	}

	/**
	 * Order matters: columns must be numbered before their widths are measured and blocks moved.
	 * Vertical moves keep the x already set.
	 */
	public void doArrange() {
		

		//find top level blocks
		findTopLevelBlocks();

		//move items downward getting horizontal grid
		assignHorizontalGridNumbers();
		
		//determine grid size
		determineHorizontalGridSizes();
		
		//move blocks to correct position based on assigned gridNumbers
		moveBlocksToHorizontalGrids();
		
		//move down based on connected items
		determineVerticalPlacement();
		
		// move blocks to the correct height
		moveBlocksToVerticalPlacements();

		
	}

	

	private void moveBlocksToVerticalPlacements() {
		for(Block block: verticalGrid.keySet()) {
			Integer yPosition = verticalGrid.get(block);
			block.setLocation(block.getLocation().x, yPosition);
		}
		panel.repaint();
	}

	private void determineVerticalPlacement() {
		// Starts at y = 10; each top-level tree returns the y where the next tree starts.
		Integer next = 10;
		for(Integer topBlock : topLevelBlocks) {
			Block block = panel.getBlockFromID(topBlock);
			next = assignVerticalNumber(block, next);
		}
	}
	
	private Integer assignVerticalNumber(Block block, int number) {
		
		verticalGrid.put(block, number);
		
		Integer inputNumber = number;
		// maxHeight holds the lowest bottom seen so far, across all trees placed before this one.
		if(number + block.getHeight() + verticalSpaceBetweenBlocks > maxHeight) {
			maxHeight = number + block.getHeight() + verticalSpaceBetweenBlocks;
		}
		
		//get my input blocks and stack them downward starting at my vertical position
		for(Block inputBlock : block.getAllExternalConnectionBlocks()) {
			// A block already placed keeps its first position, which also stops the recursion on
			// shared blocks.
			if(!verticalGrid.containsKey(inputBlock)) {
				assignVerticalNumber(inputBlock, inputNumber);
				
				// Inputs of heights 40 and 30 under a block at 10 land at 10 and 10 + 40 - 5 = 45.
				inputNumber +=  inputBlock.getHeight() + verticalSpaceBetweenBlocks;
			}
		}
		if(inputNumber > maxHeight) {
			maxHeight = inputNumber;
		}
		
		// get my statements and move them appropriately
		Integer newBottom = 0;
		for(Block statementBlock : block.getAllStatementConnectionBlocks()) {
			if(!verticalGrid.containsKey(statementBlock)) {
				// Statements start 50 below the parent and step by 40: a parent at 100 places them
				// at 150, 190 and so on.
				assignVerticalNumber(statementBlock, number + 50);
				number += 40;
				newBottom = number + statementBlock.getHeight();
			}
		}
		if(newBottom > maxHeight) {
			maxHeight = newBottom;
		}
		//get flow below me... 
		Block nextBlock = block.getBlockAttachedToConnector("bottomflow");
		if(nextBlock != null) {
			// The next flow block goes 10 below the lowest point reached so far, not just below
			// this block.
			assignVerticalNumber(nextBlock, maxHeight + 10);
			return  maxHeight + nextBlock.getHeight() + 30;
		}

		return maxHeight + 30 ;
	}

	private void determineHorizontalGridSizes() {
		for(Block block : horizontalGrid.keySet()) {
			Integer gridNumber = horizontalGrid.get(block);
			
			Integer blockWidth = block.getWidth();
			
			//if already there, see if it is wider
			if(gridSize.containsKey(gridNumber)) {
				// A column is as wide as its widest block.
				if(blockWidth > gridSize.get(gridNumber)) {
					gridSize.replace(gridNumber, blockWidth);
				}
			} else {
				gridSize.put(gridNumber, blockWidth);
			}	
		}
	}

	private void moveBlocksToHorizontalGrids() {
		for(Block block : horizontalGrid.keySet()) {
			Integer gridNumber = horizontalGrid.get(block);
			
			Integer xposition = 10;
				
			// x = 10 plus width + 30 for each used column left of this one. With leftMost -1 and
			// widths 80 and 120, column 0 is at 120 and column 1 at 270; unused columns add
			// nothing.
			for(int i = leftMost; i < gridNumber; i++) {
				if(gridSize.containsKey(i)) {
					xposition += 30+gridSize.get(i);
				}
			}
			
			block.setLocation(xposition, block.getLocation().y);
		}
		panel.repaint();
	}

	/**
	 * assignHorizontalGridNumbers
	 * 
	 * Recursively assigns horizontalNumbers to all blocks based on top level numbers
	 *  
	 */
	private void assignHorizontalGridNumbers() {
		for(Integer topBlock : topLevelBlocks) {
			Block block = panel.getBlockFromID(topBlock);
			assignHorizontalNumber(block, 0);
		}
	}

	/**
	 * assignHorizontalNumber
	 * 
	 * Assigns a block a number and then moves down and assigns all of its input blocks a number. 
	 * Also moves across and assigns numbers to the next item
	 * 
	 * @param block - to be assigned a number
	 * @param number - to be assigned to block number
	 */
	private void assignHorizontalNumber(Block block, Integer number) {
		
		horizontalGrid.put(block, number);
		
		//remember the smallest grid number seen so far
		if(number < leftMost) {
			leftMost = number;
		}
		
		//get my input blocks and move them to the left of my horizontal position
		for(Block inputBlock : block.getAllExternalConnectionBlocks()) {
			// Inputs go one column to the left. A block reached twice ends in the column assigned
			// last.
			assignHorizontalNumber(inputBlock, number-1);	
		}
		
		// get my statements
		ArrayList<Block> statementBlocks = block.getAllStatementConnectionBlocks();
		// Reversed, so the last statement gets column number + 100 and earlier ones each 50
		// further right.
		Collections.reverse(statementBlocks);
		Integer statementNumber = number;
		for(Block inputBlock : statementBlocks) {
			assignHorizontalNumber(inputBlock, statementNumber + 100);
			statementNumber += 50;
		}
		
		//get flow below me... 
		Block nextBlock = block.getBlockAttachedToConnector("bottomflow");
		if(nextBlock != null) {
			// The flow block below stays in the same column.
			assignHorizontalNumber(nextBlock, number);
		}
	}

	/**
	 * findTopLevelBlocks
	 * 
	 * finds all the top level blocks in the canvas.
	 * Top Level Blocks are a block that is not connected to any other block via an input and does not have the topflow connection on.
	 */
	private void findTopLevelBlocks() {
		Collection<Integer> blockIDs = panel.getBlocksFromCurrentCanvas();
		topLevelBlocks.clear();
		for(Integer blockID : blockIDs) {
			Block thisBlock = panel.getBlockFromID(blockID);
			
			boolean hasTopFlow = thisBlock.hasTopFlow();
			boolean hasOutput = thisBlock.hasOutput();
			// Blocks with neither a top flow nor an output are the roots both layout passes start
			// from.
			if(!hasTopFlow && !hasOutput) {
				topLevelBlocks.add(thisBlock.getID());
			}
		}
	}

}
